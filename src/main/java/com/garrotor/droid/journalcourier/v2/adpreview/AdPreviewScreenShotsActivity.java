/*
 * Shows the saved ad preview screenshots as a selectable list and lets the user delete, refresh or
 * email them, and switch the capture-button setting on or off. onVCreate wires the list, the back
 * button and the options menu. The menu reports taps through onItemClicked, and each item's id is
 * an OptionItems ordinal. The adapter holds which files are selected. sendMail reads that
 * selection, packs the chosen JPG files into a fresh timestamped archive with zip, and hands it to
 * an email chooser.
 */
package com.garrotor.droid.journalcourier.v2.adpreview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.common.VerveOptionsMenu;
import com.garrotor.droid.journalcourier.common.VerveOptionsMenuListener;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Implementing VerveOptionsMenuListener lets the menu built in createVerveOptionsMenu call back
 * into onItemClicked.
 */
public class AdPreviewScreenShotsActivity extends VerveFragmentActivity implements VerveOptionsMenuListener{

    /**
     * While true, the email carries an attachment only when zip succeeded; see the condition in
     * sendMail.
     */
    private static final boolean SEND_FILES_AS_ZIP = true;

    private AdPreviewScreenShotsAdapter adapter;
    private VerveOptionsMenu optionsMenu;
    /**
     * Menu item ids are these ordinals, so ITEM_SHOW_BUTTON is 0 and ITEM_REFRESH is 5. Adding
     * items and dispatching taps both use ordinal(), so reordering the constants keeps them in
     * step.
     */
    private enum OptionItems {
        ITEM_SHOW_BUTTON,
        ITEM_SELECT_ALL,
        ITEM_UNSELECT_ALL,
        ITEM_DELETE,
        ITEM_SEND_EMAIL,
        ITEM_REFRESH
    }
    private View menuView;

    @Override
    protected void onVCreate(Bundle savedInstanceState) {

        super.onVCreate(savedInstanceState);
        setContentView(R.layout.ad_preview_screenshot_activity);

        ListView parametersList = (ListView) findViewById(R.id.parametersList);
        adapter = new AdPreviewScreenShotsAdapter(this);
        parametersList.setAdapter(adapter);
        parametersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position is passed to the pager's intent factory.
                Intent intent = AdPreviewScreenShotsPagerActivity.createIntent(AdPreviewScreenShotsActivity.this, position);
                startActivity(intent);
            }
        });

        TextView titleText = (TextView) findViewById(R.id.textLeft);
        titleText.setText(getString(R.string.ad_preview_screenshots));
        ImageButton buttonBack = (ImageButton)findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                finish();
            }
        });

        // The menu has to exist before its icon is tapped, because the listener below reads
        // optionsMenu.
        createVerveOptionsMenu();
        menuView = findViewById(R.id.menuImage);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isVisible = optionsMenu.isOptionsMenuVisible();
                optionsMenu.showOptionsMenu(!isVisible);

                // This checks the menu icon's own visibility, not the popup's. The labels and item
                // visibility are recomputed on every tap, so they match the current selection.
                if (menuView.getVisibility() == View.VISIBLE) {
                    updateOptionsMenuItemsText();
                    updateOptionsMenuItemsVisibility();
                }
            }
        });
    }

    private void createVerveOptionsMenu() {
        optionsMenu = new VerveOptionsMenu((ViewGroup) findViewById(R.id.optionsMenuParent), this);

        // Items appear in the order they are added here, but their ids come from the enum, not
        // from this order.
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_select_all), OptionItems.ITEM_SELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_unselect_all), OptionItems.ITEM_UNSELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_delete), OptionItems.ITEM_DELETE.ordinal());
        optionsMenu.addMenuItem(getString(R.string.ad_preview_email), OptionItems.ITEM_SEND_EMAIL.ordinal());
        optionsMenu.addMenuItem(getToggleButtonString(), OptionItems.ITEM_SHOW_BUTTON.ordinal());
        optionsMenu.addMenuItem(getString(R.string.ad_preview_refresh), OptionItems.ITEM_REFRESH.ordinal());
    }

    /**
     * Returns the "hide" label while the capture button is shown and the "show" label otherwise,
     * so the item always offers the opposite state.
     */
    private String getToggleButtonString() {
        boolean show = SettingsManager.getInstance().isShowAdPreviewScreenshotButton();
        return show ? getString(R.string.ad_preview_hide_capture_button) : getString(R.string.ad_preview_show_capture_button);
    }

    @Override
	public void onItemClicked(int _menuItemId) {
        // Each branch matches the id against an ordinal; an id that matches none is ignored.
        if (_menuItemId == OptionItems.ITEM_SELECT_ALL.ordinal()) {
            adapter.selectAll();
        } else if (_menuItemId == OptionItems.ITEM_UNSELECT_ALL.ordinal()) {
            adapter.unselectAll();
        } else if (_menuItemId == OptionItems.ITEM_DELETE.ordinal()) {
            adapter.deleteSelected();
        } else if (_menuItemId == OptionItems.ITEM_SEND_EMAIL.ordinal()) {
            sendMail();
        } else if (_menuItemId == OptionItems.ITEM_SHOW_BUTTON.ordinal()) {
            // Flips the stored setting first, so handleAdPreviewButton works from the new value.
            boolean isShow = SettingsManager.getInstance().isShowAdPreviewScreenshotButton();
            SettingsManager.getInstance().setShowAdPreviewScreenshotButton(!isShow);
            handleAdPreviewButton();
        } else if (_menuItemId == OptionItems.ITEM_REFRESH.ordinal()) {
            adapter.refresh();
        }
    }

    private void updateOptionsMenuItemsText() {
        // Appends the selection count to the Delete label, e.g. 3 selected gives "<delete text>
        // (3)". Locale.US keeps the digits ASCII.
        String deleteItemStr = String.format(Locale.US, "%s (%d)", getString(R.string.rich_push_menu_delete), adapter.getSelectedCount());
        optionsMenu.updateMenuItemText(deleteItemStr, OptionItems.ITEM_DELETE.ordinal());
        optionsMenu.updateMenuItemText(getToggleButtonString(), OptionItems.ITEM_SHOW_BUTTON.ordinal());
    }

    private void updateOptionsMenuItemsVisibility() {
        int selectedCount = adapter.getSelectedCount();
        // Select all hides once every row is selected; an empty list also hides it, since 0 == 0.
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SELECT_ALL.ordinal(), adapter.getCount() == selectedCount ? View.GONE : View.VISIBLE);
        // Unselect all and Email need at least one selected row. Delete shows whenever the list is
        // non-empty. The capture toggle shows only while ad preview is enabled.
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_UNSELECT_ALL.ordinal(), selectedCount > 0 ? View.VISIBLE : View.GONE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_DELETE.ordinal(), adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SEND_EMAIL.ordinal(), selectedCount > 0 ? View.VISIBLE : View.GONE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SHOW_BUTTON.ordinal(), SettingsManager.getInstance().isAdPreviewEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onVResume(boolean resumedAfterFullscreenAd) {
        super.onVResume(resumedAfterFullscreenAd);
        // Reloads the adapter on every resume, so it reflects the files as they are now, e.g.
        // after returning from the pager.
        adapter.refresh();
    }

    private void sendMail() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.ad_preview_email_subject));
        // Screenshots are read from the AdPreviewScreenShots folder at the root of external
        // storage.
        File storageDir = Environment.getExternalStorageDirectory();
        File outDir = new File(storageDir.getAbsolutePath(), "AdPreviewScreenShots");

        String folder_main = outDir.getPath();

        //Code to Zip Files
        String fileName = "";
        String targetFolder = folder_main + File.separator + "zipFiles";
        // Clears the zipFiles folder so that only the new archive remains. If mkdir then fails, no
        // chooser is shown.
        deleteFileOrFolder(new File(targetFolder));
        if (new File(targetFolder).mkdir()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            String date = dateFormat.format(new Date());
            // Gives a name shaped like <yyyyMMdd_HHmmss>_ad_feedback_screenshots.zip.
            fileName = String.format("%s%s%s", date, "_ad_feedback_screenshots", ".zip");
            String zipFileFullName = targetFolder + File.separator + fileName;

            List<File> listOfFiles = new ArrayList<File>();
            File f = new File(folder_main);
            // Only files passing the adapter's JPG filter are considered, and of those only the
            // ones the adapter marks as selected.
            File[] files = f.listFiles(new AdPreviewScreenShotsAdapter.JpgFileFilter());
            if(files != null) {
                for (File file : files) {
                    Logger.logDebug("Ad Preview Jpg filename found: " + file.getName());
                    if (adapter.isSelected(file)) {
                        listOfFiles.add(file);
                    }
                }
            }

            boolean isZipOk = false;
            // With nothing selected, isZipOk stays false and the chooser opens without an
            // attachment.
            if (listOfFiles != null && listOfFiles.size() > 0) {
                String[] jpgFiles = new String[listOfFiles.size()];
                for (int i = 0; i<listOfFiles.size(); i++) {
                    jpgFiles[i] = listOfFiles.get(i).getPath();
                }
                isZipOk = zip(jpgFiles, zipFileFullName);
            }

            if (isZipOk || !SEND_FILES_AS_ZIP) {
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.ad_preview_file_containing_screenshots));
                Uri attachmentUri = Uri.parse(zipFileFullName);
                // Adds the file scheme to the absolute archive path so the receiving app gets a
                // file URI.
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + attachmentUri));
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            Intent chooser = Intent.createChooser(emailIntent, getString(R.string.ad_preview_send_ad_preview_screenshots));
            // NEW_TASK starts the chooser as its own task.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        }
    }

    /**
     * 80000 bytes serves as both the read chunk size and the BufferedInputStream buffer size.
     */
    private static final int BUFFER=80000;
    /**
     * Writes every path in _files into one archive at zipFileName. Returns true only if every file
     * is copied and the stream closes without an exception. Any exception is printed and gives
     * false.
     */
    private boolean zip(String[] _files, String zipFileName) {
        boolean result = false;
        try {
            File inFile = new File(zipFileName);
            File parent = inFile.getParentFile();

            // Creates any missing parent folders, so the FileOutputStream below can open the file.
            if(!parent.exists()) {
                parent.mkdirs();
            }
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for(int i = 0; i < _files.length; i++) {
                Logger.logDebug("Compress: Adding: " + _files[i]);
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);

                // Each entry is named by the text after the last '/', so folders are dropped.
                // Inputs here all come from one folder, so the names stay distinct.
                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                // Copies in chunks of up to BUFFER bytes until read returns -1 at end of file.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing finishes the archive, so result becomes true only after this succeeds.
            out.close();
            result = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes depth-first, because a folder can only be deleted once it is empty. On a missing
     * path isDirectory is false and delete simply returns false, which is ignored here.
     */
    public static void deleteFileOrFolder(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            if (fileOrDirectory.listFiles() != null) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteFileOrFolder(child);
                }
            }
        }

        fileOrDirectory.delete();
    }
}
