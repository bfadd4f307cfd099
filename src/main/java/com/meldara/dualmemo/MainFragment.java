/*
 * Shows all memos as a list of rows and sends taps, long presses and menu choices to other
 * screens. showItems rebuilds the rows from the database on each resume and after each user
 * delete, and tags each row with its Item, which the click listener and the context menu read
 * back. A tap opens the text or play screen with the memo's id in an "id" argument. The options
 * menu opens a new text memo with id 0, or opens the recorder. A long press stores the row's item
 * in selectedItem, which the delete dialog and the delete methods then use.
 */
package com.meldara.dualmemo;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class MainFragment extends Fragment{


    /**
     * These are the values stored in the type column, and DatabaseOperations also uses them to
     * decide how to read a row.
     */
    public static final int TYPE_VOICE = 1;
    public static final int TYPE_TEXT = 2;

    /**
     * Set when a row's context menu opens and read by the delete dialog; it is reset to null after
     * a delete that succeeds.
     */
    private Item selectedItem = null;
    private RelativeLayout mainLayout;

    /**
     * One listener serves all rows; the tag set in showItems tells it which memo was tapped.
     */
    private final View.OnClickListener itemClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Item item = (Item) view.getTag();
            if (item.getType() == TYPE_TEXT) {
                showTextFragment(item.getId());
            } else if (item.getType() == TYPE_VOICE) {
                showPlayFragment(item.getId());
            }

        }
    };

    public static MainFragment newInstance(){
        return new MainFragment();
    }

    /**
     * Reloading here keeps the list current when the user returns from another activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        showItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        // Kept in a field because showItems finds the row holder inside it, so showItems works
        // only after this method has run.
        mainLayout = (RelativeLayout)inflater.inflate(R.layout.main_fragment, container, false);


        return mainLayout;
    }

   /**
    * Clears and rebuilds the list from the database. A voice item whose file is gone is deleted
    * from the database and left out, and the items after it are still shown.
    */
   public void showItems(){
       LinearLayout holder = (LinearLayout)mainLayout.findViewById(R.id.item_holder);
       holder.removeAllViews();
       DatabaseOperations dba = new DatabaseOperations(getActivity());
       List<Item> items = dba.getItems();
       Item item;
       int type;
       for(int i = 0; i < items.size(); i++){
           item = items.get(i);
           type = item.getType();
           if(item.getType()==TYPE_VOICE) {

               if (checkIfFileExists(item.getPath()) == false) {
                   deleteMissingItem(item);
                   continue;
               }
           }
           // The row is inflated against mainLayout without being attached, so it gets layout
           // parameters and is then added to the holder below.
           RelativeLayout itemHolder = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.item_layout, mainLayout, false);
           itemHolder.setOnClickListener(itemClicked);
           // A long press on the row then calls onCreateContextMenu with the row as the view.
           registerForContextMenu(itemHolder);

           TextView name = (TextView)itemHolder.findViewById(R.id.item_name);
           name.setText(item.getName());
           TextView preview = (TextView)itemHolder.findViewById(R.id.item_preview);
           TextView date = (TextView)itemHolder.findViewById(R.id.date);
           TextView time = (TextView)itemHolder.findViewById(R.id.time);
           date.setText(item.getDate());
           time.setText(item.getTime());
           String previewString = null;
           View icon = itemHolder.findViewById(R.id.item_icon);

           // A text row previews its first line and a voice row previews its length.
           if(type==TYPE_TEXT){
               icon.setBackgroundResource(R.drawable.ic_action_document);
               previewString = getPreviewString(item.getText());
           } else if(type==TYPE_VOICE){
               icon.setBackgroundResource(R.drawable.ic_action_mic);
               previewString = getMinutesSecondsFromMilliseconds(item.getRunTime());

           }
           preview.setText(previewString);
           // The tag is the only link from a row back to its memo, both for clicks and for the
           // context menu.
           itemHolder.setTag(item);
           holder.addView(itemHolder);
       }
   }

    /**
     * Returns the first line cut to 15 characters, with "..." added in every case. "Shopping list
     * for Friday" gives "Shopping list f...", "Hi" gives "Hi..." and empty text gives "...". The
     * length check matters because nextLine throws on empty input.
     */
    private String getPreviewString(String text){
     String preview = text;
        Scanner scanner;
        if(preview.length()>0){
            scanner = new Scanner(preview);
            preview = scanner.nextLine();
        }
        if(preview.length()>15){
            preview = preview.substring(0,15) + "...";
        }else{
            preview = preview+"...";
        }

        return  preview;
    }

    private boolean checkIfFileExists(String path){
        File file = new File(path);
        if(file.exists()){
            return true;
        } else return false;
    }

    /**
     * Splits the length into whole minutes and leftover seconds: 125000 ms gives 2 minutes and 125
     * - 120 = 5 seconds, shown as "2 min  5 sec".
     */
    private String getMinutesSecondsFromMilliseconds(int milliseconds){
        return String.format("%d min  %d sec",TimeUnit.MILLISECONDS.toMinutes(milliseconds),TimeUnit.MILLISECONDS.toSeconds(milliseconds)-
            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    /**
     * Removes only the database row, because the file is already gone.
     */
    private void deleteMissingItem(Item item){
        DatabaseOperations dba = new DatabaseOperations(getActivity());
        dba.deleteItem(item.getId());
    }
    /**
     * The row is deleted only if deleting the file succeeds, so a file that cannot be removed
     * keeps its memo in the list. The list is reloaded either way.
     */
    private void deleteVoice(Item item){
        File file = new File(item.getPath());
        if(file.delete()){
            DatabaseOperations dba = new DatabaseOperations(getActivity());
            dba.deleteItem(item.getId());
            selectedItem = null;

        }
        showItems();
    }

    private void deleteText(Item item){
        DatabaseOperations dba = new DatabaseOperations(getActivity());
        dba.deleteItem(item.getId());
        selectedItem = null;
        showItems();
    }
    /**
     * Relies on onCreateContextMenu having set selectedItem.
     */
    private void deleteSelectedItem(){

        if(selectedItem.getType()==TYPE_VOICE){
            deleteVoice(selectedItem);
        }else if (selectedItem.getType()==TYPE_TEXT){
            deleteText(selectedItem);
        }

    }

    private void showTextFragment(int id){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        TextFragment textFragment = TextFragment.newInstance();
        Bundle bundleData = new Bundle();
        bundleData.putInt("id", id);
        textFragment.setArguments(bundleData);

        fragmentTransaction.add(R.id.fragment_container, textFragment, "TEXT_FRAGMENT").addToBackStack(null).commit();
    }

    private void showPlayFragment(int id){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        PlayFragment playFragment = PlayFragment.newInstance();
        Bundle bundleData = new Bundle();
        bundleData.putInt("id", id);
        playFragment.setArguments(bundleData);

        fragmentTransaction.add(R.id.fragment_container, playFragment, "PLAY_FRAGMENT").addToBackStack(null).commit();
    }
    private void showRecordFragment(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        RecordFragment recordFragment = RecordFragment.newInstance();
        fragmentTransaction.add(R.id.fragment_container, recordFragment, "RECORD_FRAGMENT").addToBackStack(null).commit();
    }
    /**
     * Asks for confirmation before deleting selectedItem. The dialog is not cancelable, so back
     * and outside touches are ignored and only Cancel or Delete closes it.
     */
    private void showDeleteDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_dialog);
        TextView text = (TextView)dialog.findViewById(R.id.delete_message);
        String deleteText = "Delete " + selectedItem.getName() + "?";
        text.setText(deleteText);

        TextView cancel = (TextView)dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        TextView delete = (TextView)dialog.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedItem();
                dialog.cancel();
            }
        });
        dialog.setCancelable(false);
        dialog.show();

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_item:
                showDeleteDialog();
                break;
        }
        return true;
    }

    /**
     * Opens the app's store page in whichever app handles the view intent.
     */
    private void showFeedback(){
        String url = "http://play.google.com/store/apps/details?id=com.meldara.dualmemo";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void showSettings(){
        Intent settingsActivity = new Intent(getActivity(), SettingsActivity.class);
        startActivity(settingsActivity);
    }

    private void showHelp(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.directions);

        TextView cancel = (TextView)dialog.findViewById(R.id.close_directions);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }


    /**
     * Stores the long-pressed row's item as selectedItem and shows its name as the menu header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.menu_item_context, menu);
        super.onCreateContextMenu(menu, v, menuInfo);

        selectedItem = (Item)v.getTag();
        RelativeLayout header = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.context_header, null);
        TextView text = (TextView)header.findViewById(R.id.context_header_text);
        text.setText(selectedItem.getName());
        menu.setHeaderView(header);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * New screens are added over the list and placed on the back stack, so the list fragment stays
     * underneath them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_new_text:
                // insertTextItem treats id 0 as a memo that has not been saved yet.
                showTextFragment(0);
                break;
            case R.id.action_new_voice:
                showRecordFragment();
                break;
            case R.id.action_settings:
                showSettings();
                break;
            case R.id.action_feedback:
                showFeedback();
                break;
            case R.id.action_help:
                showHelp();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


}
