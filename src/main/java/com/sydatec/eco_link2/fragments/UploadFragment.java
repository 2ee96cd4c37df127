/*
 * Lists the stored measurement files grouped by counter and lets a user with upload rights send
 * them to a server, share them or delete them. setupViews checks the upload right, then refresh
 * loads the file records through FilesDAO, groups them with UtilsFile.regroup_files_by_counter and
 * inflates one expandable block per counter, with one row per file. Each row's checkbox keeps its
 * Link_file_view.isCheck flag and the shared nbCheck counter up to date, and these decide which
 * menu items show and whether an upload covers the selection or every unsent file. Pressing the
 * start button either starts CommunicationService with the chosen file ids, or, when
 * BluetoothService.BOUCHON is set, marks those files as sent locally. Results come back as local
 * broadcasts handled by mComAPIBroadcastReceiver, which marks rows as sent and re-enables the
 * button, so the receiver must be registered for those updates to arrive.
 */
package com.sydatec.eco_link2.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.ChartActivity;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.db.FilesDAO;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.models.RetrieveFile;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.services.CommunicationService;
import com.sydatec.eco_link2.utilities.Utils;
import com.sydatec.eco_link2.utilities.UtilsAPI;
import com.sydatec.eco_link2.utilities.UtilsFile;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Ce fragment permet d'envoyer un ou plusieurs fichiers au serveur. Il permet également de les
 * partager et de les supprimer.
 */

public class UploadFragment extends BaseFragment {

    /**
     * Key under which newInstance stores its integer in the argument bundle; this class never
     * reads it back.
     */
    private static final String ARG = "argsInstance";

    /**
     * Container that receives one inflated block per counter, added at the end of
     * aff_counter_files.
     */
    private LinearLayout ll;
    private TextView NoFileToTransfert;
    private TextView NotAuthorize;
    private ImageView pref_button;
    private Button start_upload;
    private Menu mOptionsMenu;
    /**
     * Number of file checkboxes currently checked, raised and lowered by each checkbox listener.
     * Zero means nothing is selected: share and delete are hidden, and an upload then takes every
     * file whose status is still STATUS_NONE.
     */
    private int nbCheck = 0;
    LinearLayout warning_all_sent_auto;
    /**
     * Groups built by refresh, each holding a counter's serial, name, Link_file_view list and,
     * once displayed, its block view. The menu actions, both upload paths and the broadcast
     * receiver all walk this list, so it stays null until refresh has run.
     */
    private ArrayList<UtilsFile.Counter_files> filesAndView;
    /**
     * Serial of the counter reported by BluetoothService, used to filter dao.getFiles and passed
     * to Utils.refreshFileToUpload; it stays null until a counter is reported.
     */
    private String serial = null;
    /**
     * Count of files not yet transmitted; this class only reads it, to pick the start button's
     * colour and visibility and to decide on the automatic-mode message.
     */
    public static int nbFileNotAlreadyTransffered;


    /**
     * Methode appelée à la construction du Fragment
     *
     * @param instance
     * @return
     */
    public static UploadFragment newInstance(int instance) {
        // Putting the value in the arguments bundle rather than a field lets it survive the
        // framework recreating the fragment, which needs the public no-argument constructor used
        // here.
        Bundle        args = new Bundle();
        args.putInt(ARG, instance);
        UploadFragment fragment = new UploadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_03_upload;
    }

    @Override
    protected void setupViews(View v) {
        // Needed so onCreateOptionsMenu is called; refreshMenu depends on mOptionsMenu having been
        // set there.
        setHasOptionsMenu(true);
        ll = (LinearLayout) v.findViewById(R.id.list_counter_files_frame);
        start_upload = (Button) v.findViewById(R.id.start_upload);
        NoFileToTransfert = (TextView) v.findViewById(R.id.NoFileToTransfert);
        NotAuthorize = (TextView) v.findViewById(R.id.NotAuthorize);
        // A null transformation method shows the button text as written, instead of the default
        // all-caps rendering of buttons.
        start_upload.setTransformationMethod(null);
        warning_all_sent_auto = (LinearLayout) v.findViewById(R.id.warning_all_sent_auto);
        pref_button = (ImageView) v.findViewById(R.id.button_preference);

        // Without the upload right only the refusal message is shown; refresh never runs, so
        // filesAndView stays null, no rows or checkboxes exist, and neither button gets a click
        // listener.
        if (User.rights(User.RIGHT_UPLOAD_FILE) == false) {
            NotAuthorize.setVisibility(View.VISIBLE);
            start_upload.setVisibility(View.GONE);
            warning_all_sent_auto.setVisibility(View.GONE);
        } else {
            NotAuthorize.setVisibility(View.GONE);
            // refresh runs before the listeners are attached, so the button's visibility already
            // reflects the loaded files when it first becomes clickable.
            refresh();
            start_upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked before anything else, so offline presses only show a
                    // toast and never reach the service or change file states.
                    if (!UtilsAPI.isOnline(getActivity()))
                        Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
                    else {
                        // On the normal path the button is disabled until one of the four
                        // broadcasts handled by mComAPIBroadcastReceiver re-enables it, which
                        // blocks duplicate sends; the BOUCHON path updates rows at once and never
                        // disables it.
                        if (!BluetoothService.BOUCHON) {
                            transfertListener();
                            start_upload.setEnabled(false);
                        }
                        else {
                            transfertListenerBouchon();
                        }
                    }
                }
            });

            // Opens the preferences screen through MainActivity, so the hosting activity must be a
            // MainActivity or the cast fails.
            pref_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).PushFragment(PreferencesFragment.newInstance(0));
                }
            });

        }
    }

    /**
     * Méthode permettant de récupérer les fichiers à traiter et d'en afficher les informations
     */
    private void refresh() {
        // Loads the file records, builds the per-counter blocks and sets the button and the
        // automatic-mode message.
        FilesDAO dao = new FilesDAO(getActivity());

        // Filters by the serial of the counter the Bluetooth service reports; if there is no
        // service instance or no counter, serial keeps whatever value it already had.
        if (BluetoothService.getInstance() != null) {
            Counter c = BluetoothService.getInstance().getCounter();
            if (c != null)
                serial = c.getSerialNumber();
        }
        // The DAO is opened only for the getFiles query and closed straight after, before any view
        // work begins.
        dao.open();
        filesAndView = UtilsFile.regroup_files_by_counter(dao.getFiles(null, serial));
        dao.close();
        // An empty grouping shows the no-file message and hides the button; otherwise each group
        // gets its block.
        if (filesAndView.size() == 0) {
            NoFileToTransfert.setVisibility(View.VISIBLE);
            start_upload.setVisibility(View.GONE);
        } else {
            for (UtilsFile.Counter_files cf : filesAndView) {
                aff_counter_files(cf);
            }
        }
        // Button state follows nbFileNotAlreadyTransffered rather than the list: at 0 it turns
        // green and is hidden, at 3 it turns orange and is shown.
        if (nbFileNotAlreadyTransffered == 0) {
            start_upload.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.eco_green));
            start_upload.setVisibility(View.GONE);
        }
        else {
            start_upload.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.eco_orange));
            start_upload.setVisibility(View.VISIBLE);
        }
        Msg_auto_all_transfert();
    }

    /**
     * Affiche un message lorsque le mode d'envoi automatique est actif et que
     * tous les fichiers affichés ont déjà été transmis.
     */
    private void Msg_auto_all_transfert() {
        // Visible only when all four conditions hold: the list has been loaded, it has at least
        // one group, no file is pending, and the upload mode is anything other than
        // Preferences.MANUEL. The null check covers the case where refresh has not run.
        if(filesAndView!=null&&filesAndView.size()!=0&&nbFileNotAlreadyTransffered==0&&Preferences.current_Preferences.getUpload_Mode()!=Preferences.MANUEL)
            warning_all_sent_auto.setVisibility(View.VISIBLE);
        else
            warning_all_sent_auto.setVisibility(View.GONE);
    }

    /**
     * Affiche le menu Upload
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so that refreshMenu can later toggle the share and delete items.
        mOptionsMenu = menu;
        inflater.inflate(R.menu.upload_menu, menu);
    }

    /**
     * Gestion des clics sur les options de menu
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sharing builds a content URI for each checked file and unchecks its box. Each uncheck
        // fires the row's listener, which clears isCheck, decrements nbCheck and refreshes the
        // menu and button, so the selection is empty once the loop ends.
        if (item.getItemId() == R.id.share_file) {
            // creation des URI pour le partage
            ArrayList<Uri> files = new ArrayList<Uri>();

            for (UtilsFile.Counter_files counter_file : filesAndView) {
                for (UtilsFile.Link_file_view link_file_view : counter_file.file_view) {
                    if (link_file_view.isCheck) {
                        // getUriForFile throws IllegalArgumentException unless this authority
                        // matches a FileProvider declared for the app and the file lies under one
                        // of its configured paths.
                        files.add(FileProvider.getUriForFile(getActivity(),
                                "com.sydatec.ecolink.fileprovider",
                                link_file_view.f.getFile()));
                        CheckBox cb = (CheckBox) link_file_view.v.findViewById(R.id.file_checkBox);
                        cb.setChecked(false);
                    }
                }
            }
            // The share chooser is launched only when at least one file was checked; with nothing
            // checked the item does nothing.
            if (files.size() >= 1) {
                // creation de l'intent pour le partage de donnees
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // The message/rfc822 type targets email-capable apps, and
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URIs.
                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "EcoLink Android");
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(sendIntent);
            }
        }
        // Deletion runs only after confirmation. Both dialog buttons share one listener, which
        // tells them apart by the which argument.
        if (item.getItemId() == R.id.delete_file) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            FilesDAO dao = new FilesDAO(getActivity());
                            dao.open();
                            // For each group, checked files are deleted through the DAO, marked
                            // STATUS_DELETE, unchecked and hidden, while unchecked files still at
                            // STATUS_NONE are counted to redraw that group's badge.
                            for (UtilsFile.Counter_files counter_file : filesAndView) {
                                int nbfiles = 0;
                                for (UtilsFile.Link_file_view link_file_view : counter_file.file_view) {
                                    if (link_file_view.isCheck) {
                                        dao.deleteFile(link_file_view.f);
                                        // The STATUS_DELETE mark keeps the hidden row out of later
                                        // counts and out of the all-unsent upload, since both only
                                        // consider STATUS_NONE.
                                        link_file_view.f.setStatus(RetrieveFile.STATUS_DELETE);
                                        CheckBox cb = (CheckBox) link_file_view.v.findViewById(R.id.file_checkBox);
                                        // Unchecking fires the row listener, so nbCheck drops by
                                        // one for every deleted file.
                                        cb.setChecked(false);
                                        link_file_view.v.setVisibility(View.GONE);
                                    } else {
                                        if (link_file_view.f.getStatus() == RetrieveFile.STATUS_NONE)
                                            nbfiles++;
                                    }
                                }
                                TextView ticktxt = (TextView) counter_file.ll_counter_view.findViewById(R.id.file_tick_text);
                                ImageView tick = (ImageView) counter_file.ll_counter_view.findViewById(R.id.file_tick);
                                // Badge rule, shared with aff_counter_files and both upload paths:
                                // zero pending shows a green check and hides the number, otherwise
                                // a red circle and the count, e.g. two unsent files left shows
                                // "2".
                                if (nbfiles == 0) {
                                    ticktxt.setVisibility(View.GONE);
                                    tick.setVisibility(View.VISIBLE);
                                    tick.setImageResource(R.drawable.ic_check_circle);
                                } else {
                                    ticktxt.setVisibility(View.VISIBLE);
                                    tick.setVisibility(View.VISIBLE);
                                    tick.setImageResource(R.drawable.ic_red_circle);
                                    ticktxt.setText(""+nbfiles);
                                }
                            }
                            dao.close();
                            // Called before nbFileNotAlreadyTransffered is read to recompute the
                            // button state below.
                            Utils.refreshFileToUpload((MainActivity) getActivity(), serial);
                            if (nbFileNotAlreadyTransffered == 0) {
                                start_upload.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.eco_green));
                                start_upload.setVisibility(View.GONE);
                            }
                            else {
                                start_upload.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.eco_orange));
                                start_upload.setVisibility(View.VISIBLE);
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            // Both buttons use dialogClickListener; the negative choice leaves every file and
            // checkbox unchanged.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.explorer_msg_delete)
                    .setPositiveButton(R.string.oui, dialogClickListener)
                    .setNegativeButton(R.string.non, dialogClickListener).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gestion des menus en fonction des tâches à effectuer
     */
    private void refreshMenu() {
        // Share and delete are visible only while at least one box is checked. This needs
        // onCreateOptionsMenu to have run, because mOptionsMenu is dereferenced without a check.
        if (nbCheck == 0) {
            mOptionsMenu.findItem(R.id.share_file).setVisible(false);
            mOptionsMenu.findItem(R.id.delete_file).setVisible(false);
        } else {
            mOptionsMenu.findItem(R.id.share_file).setVisible(true);
            mOptionsMenu.findItem(R.id.delete_file).setVisible(true);
        }
    }

    /**
     * Affichage des informations des fichiers et compteurs
     *
     * @param cf un objet regroupant les fichiers d'un compteur
     */
    private void aff_counter_files(final UtilsFile.Counter_files cf) {
        // Groups that are null or have no files produce no block and are given no ll_counter_view
        // here.
        if (cf != null && cf.file_view.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and attached to the field ll once all its rows are built.
            LinearLayout ll_main = (LinearLayout) inflater.inflate(R.layout.counter_files_frame, null, false);

            ImageView chart_button = (ImageView) ll_main.findViewById(R.id.chart_button);
            TextView serialView = (TextView) ll_main.findViewById(R.id.counter_serial);
            serialView.setText(cf.serial);

            TextView nameView = (TextView) ll_main.findViewById(R.id.counter_name);
            nameView.setText(cf.name);

            TextView ticktxt = (TextView) ll_main.findViewById(R.id.file_tick_text);
            ImageView tick = (ImageView) ll_main.findViewById(R.id.file_tick);

            final ImageView exp_list_files = (ImageView) ll_main.findViewById(R.id.exp_list_files);

            final LinearLayout ll_files = (LinearLayout) ll_main.findViewById(R.id.ll_files);
            final LinearLayout files_expand = (LinearLayout) ll_main.findViewById(R.id.files_expand);
            // The file list starts collapsed and is opened with the shared click listener below.
            files_expand.setVisibility(View.GONE);

            // Raised above overlapping siblings in the block so it draws on top and receives
            // touches.
            chart_button.bringToFront();
            chart_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chart screen receives the counter's serial under the extra key "serial".
                    Intent i = new Intent(getActivity(), ChartActivity.class);
                    i.putExtra("serial", cf.serial);
                    getActivity().startActivity(i);
                }
            });

            // One listener is shared by the serial, the badge text, the name and the chevron, and
            // it toggles the file list and swaps the chevron icon. Collapsing also asks
            // MainActivity to show its bottom tabs.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (files_expand.getVisibility() != View.VISIBLE) {
                        files_expand.setVisibility(View.VISIBLE);
                        exp_list_files.setImageResource(R.drawable.ic_chevron_up_12dp);
                    } else {
                        files_expand.setVisibility(View.GONE);
                        exp_list_files.setImageResource(R.drawable.ic_chevron_down_12dp);
                        ((MainActivity) getActivity()).setBottomTabVisibility(true);
                    }
                }
            };

            serialView.setOnClickListener(listener);
            ticktxt.setOnClickListener(listener);
            nameView.setOnClickListener(listener);
            exp_list_files.setOnClickListener(listener);

            // Counts this group's files still at STATUS_NONE, for the badge.
            int nbfiles = 0;

            for (final UtilsFile.Link_file_view f : cf.file_view) {
                // The row's bordered layout is stored in f.v so that the share, delete and upload
                // code can later find its checkbox and status text by id.
                View child = inflater.inflate(R.layout.layout_file_child, null, true);
                TextView ftypeView = (TextView) child.findViewById(R.id.file_type);
                TextView date_view = (TextView) child.findViewById(R.id.file_date);
                TextView file_nbData = (TextView) child.findViewById(R.id.file_nbdata);
                TextView stateView = (TextView) child.findViewById(R.id.file_status_txt);
                LinearLayout ll = (LinearLayout) child.findViewById(R.id.ll_border_color);
                final CheckBox cb = (CheckBox) child.findViewById(R.id.file_checkBox);
                f.v = ll;
                // Tapping anywhere on the row toggles the checkbox, so the checkbox listener below
                // also handles row taps.
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cb.setChecked(!cb.isChecked());
                    }
                });
                // gestion des checkbox
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        f.isCheck = isChecked;
                        if (isChecked)
                            nbCheck++;
                        else
                            nbCheck--;
                        refreshMenu();
                        // modification du texte du bouton en fonction de l'action à faire
                        if (nbCheck == 0) {
                            if (nbFileNotAlreadyTransffered == 0)
                                start_upload.setVisibility(View.GONE);
                            else {
                                start_upload.setText(R.string.start_upload_all_files_not_transmit);
                                start_upload.setVisibility(View.VISIBLE);
                            }
                            Msg_auto_all_transfert();
                        } else {
                            String selected = getResources().getString(R.string.start_upload_selected_files);
                            start_upload.setText(String.format(selected, nbCheck));
                            start_upload.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Affichage en fonction de l'état du fichier
                if (f.f.getStatus() == RetrieveFile.STATUS_NONE) {
                    nbfiles++;
                    stateView.setText(R.string.file_not_sent);
                    stateView.setTextColor(ContextCompat.getColor(getActivity(), R.color.eco_orange));
                } else {
                    stateView.setText(R.string.file_sent);
                    stateView.setTextColor(ContextCompat.getColor(getActivity(), R.color.eco_green));
                    // setBackground only exists from API 16 (JELLY_BEAN), so older versions fall
                    // back to the deprecated setBackgroundDrawable.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        ll.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.layout_border_green));
                    } else {
                        ll.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.layout_border_green));
                    }
                }

                // Affichage en fonction du type de fichier
                switch (f.f.getType()) {
                    case RetrieveFile.TYPE_RELEVE_AUTO:
                        ftypeView.setText(R.string.retrieve_auto);
                        file_nbData.setText(getResources().getString(R.string.nb_counts) + " " + f.f.getNbData());
                        break;
                    case RetrieveFile.TYPE_RELEVE_HISTO:
                        ftypeView.setText(R.string.retrieve_histo);
                        file_nbData.setText(getResources().getString(R.string.nb_counts) + " " + f.f.getNbData());
                        break;
                    case RetrieveFile.TYPE_RELEVE_DATE:
                        ftypeView.setText(R.string.retrieve_date);
                        file_nbData.setText(getResources().getString(R.string.nb_counts) + " " + f.f.getNbData());
                        break;
                    case RetrieveFile.TYPE_RELEVE_TOUT:
                        ftypeView.setText(R.string.retrieve_all);
                        file_nbData.setText(getResources().getString(R.string.nb_counts) + " " + f.f.getNbData());
                        break;
                    case RetrieveFile.TYPE_RELEVE_DMP:
                        ftypeView.setText(R.string.retrieve_dump);
                        file_nbData.setVisibility(View.GONE);
                        break;
                    case RetrieveFile.TYPE_RELEVE_GSM:
                        ftypeView.setText(R.string.retrieve_gsm);
                        file_nbData.setVisibility(View.GONE);
                        break;
                    case RetrieveFile.TYPE_RELEVE_DIAGNOSTIC:
                        ftypeView.setText(R.string.retrieve_diagnostic);
                        file_nbData.setVisibility(View.GONE);
                        break;
                    case RetrieveFile.TYPE_RELEVE_OLD_ECOLINK_FILES:
                        ftypeView.setText(R.string.retrieve_old_files);
                        file_nbData.setText(f.f.getFile().getName());
                        break;
                    default:
                        ftypeView.setText(R.string.retrieve_unkwow);
                        file_nbData.setVisibility(View.GONE);
                        break;
                }

                // Old files show their retrieval date, and all other types show a begin–end range.
                // A NullPointerException from a missing date is caught, so the row is still added
                // with its date text left unset.
                try {
                    if (f.f.getType() == RetrieveFile.TYPE_RELEVE_OLD_ECOLINK_FILES) {
                            date_view.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(f.f.getRetrieveDate().getTime()));
                    }
                    else {
                        date_view.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(f.f.getBegin().getTime()) + " - " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(f.f.getEnd().getTime()));
                    }
                } catch (NullPointerException e) {

                }
                ll_files.addView(child);
            }
            // Same badge rule as in the delete handler, applied to this group's initial count.
            if (nbfiles == 0) {
                ticktxt.setVisibility(View.GONE);
                tick.setVisibility(View.VISIBLE);
                tick.setImageResource(R.drawable.ic_check_circle);
            } else {
                ticktxt.setVisibility(View.VISIBLE);
                tick.setVisibility(View.VISIBLE);
                tick.setImageResource(R.drawable.ic_red_circle);
                ticktxt.setText(""+nbfiles);
            }
            // Here ll is the field, since the loop's local ll is out of scope. The block is stored
            // in cf.ll_counter_view so that later passes can update its badge without rebuilding
            // it.
            ll.addView(ll_main);
            cf.ll_counter_view = ll_main;
        }
    }

    /**
     * Simule l'envoi des fichiers sélectionnés, ou de tous les fichiers non transmis
     * si aucun n'est sélectionné, en marquant ceux-ci comme transmis.
     */
    private void transfertListenerBouchon () {
        // With nothing checked, every file at STATUS_NONE is processed; otherwise only the checked
        // files are, whatever their status.
        boolean flagCheckAll = nbCheck == 0 ? true: false;
        try {
            for (UtilsFile.Counter_files counter_file : filesAndView) {
                int nbFiles = 0;
                for (UtilsFile.Link_file_view link_file_view : counter_file.file_view) {
                    if (link_file_view.isCheck || (flagCheckAll && link_file_view.f.getStatus() == RetrieveFile.STATUS_NONE)) {

                        // The status changes only in memory; no DAO call is made on this path.
                        link_file_view.f.setStatus(RetrieveFile.STATUS_TRANSFERRED);

                        if (link_file_view.v != null) {
                            CheckBox cb = (CheckBox) link_file_view.v.findViewById(R.id.file_checkBox);
                            if (cb != null) {
                                // Unchecking fires the row listener, which lowers nbCheck and
                                // refreshes the menu and button text.
                                if (cb.isChecked())
                                    cb.setChecked(false); // désactivation des checkbox
                            }
                        }

                        // Runs without a check on v, so every processed file needs a displayed
                        // row.
                        TextView textState = (TextView) link_file_view.v.findViewById(R.id.file_status_txt);
                        textState.setText(R.string.file_sent);
                        textState.setTextColor(ContextCompat.getColor(getActivity(), R.color.eco_green));
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                            link_file_view.v.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.layout_border_green));
                        else
                            link_file_view.v.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.layout_border_green));
                    }
                    // Counted after any update, e.g. a group with three unsent files of which one
                    // was checked ends with a badge of 2.
                    if (link_file_view.f.getStatus() == RetrieveFile.STATUS_NONE)
                        nbFiles++;
                }

                TextView ticktxt = (TextView) counter_file.ll_counter_view.findViewById(R.id.file_tick_text);
                ImageView tick = (ImageView) counter_file.ll_counter_view.findViewById(R.id.file_tick);
                if (nbFiles == 0) {
                    ticktxt.setVisibility(View.GONE);
                    tick.setVisibility(View.VISIBLE);
                    tick.setImageResource(R.drawable.ic_check_circle);
                } else {
                    ticktxt.setVisibility(View.VISIBLE);
                    tick.setVisibility(View.VISIBLE);
                    tick.setImageResource(R.drawable.ic_red_circle);
                    ticktxt.setText(""+nbFiles);
                }
            }
        }
        catch(Exception e) {
            // Any exception ends the pass and is only logged, so groups after the failing one keep
            // their previous display.
            Log.e("AndroidUploadService", e.getMessage(), e);
        }
    }

    /**
     * Fonction appelée lors de l'appui sur le bouton. Envoie au service de communication les
     * identifiants des fichiers sélectionnés, ou de tous les fichiers non transmis si aucun
     * n'est sélectionné.
     */
    private void transfertListener() {

        // Collects the ids of files to send, using the same selection rule as
        // transfertListenerBouchon.
        ArrayList<Integer> idFiles = new ArrayList<>();

        boolean flagCheckAll = nbCheck == 0 ? true: false;
        try {
            for (UtilsFile.Counter_files counter_file : filesAndView) {
                for (UtilsFile.Link_file_view link_file_view : counter_file.file_view) {
                    if (link_file_view.isCheck || (flagCheckAll && link_file_view.f.getStatus() == RetrieveFile.STATUS_NONE)) {
                        idFiles.add(link_file_view.f.getId());
                    }
                }
            }

            if (idFiles.size() > 0) {

                //Communication avec le service
                Intent service = new Intent(getActivity(), CommunicationService.class);
                Bundle extras = new Bundle();

                // The list is copied into an int array so it can be carried as a primitive array
                // extra.
                int[] ids = new int[idFiles.size()];
                for (int i = 0; i < idFiles.size(); i++)
                    ids[i] = idFiles.get(i);

                service.putExtra("com.sydatec.ecolink.EXTRAS_ID_FILES", ids);
                service.putExtras(extras);
                // The action string and the EXTRAS_ID_FILES array are what this intent hands to
                // CommunicationService.
                service.setAction("MESSAGE_API_POST_FILES_MANUALLY");
                getActivity().startService(service);
            }
        }
        catch (Exception e) {
            Log.e(Exception.class.getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Handles the four actions registered in registerReceiver, and each of them re-enables the
     * start button.
     */
    protected BroadcastReceiver mComAPIBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.sydatec.ecolink.ACTION_API_FILE_SENT")) {

                start_upload.setEnabled(true);

                // Rows are matched to sent ids one by one; only matching rows change, and all
                // others keep their status.
                int[] ids = intent.getIntArrayExtra("com.sydatec.ecolink.EXTRAS_FILE_SENT_RESULT");

                if (ids.length>0)
                {
                    try {
                        // mise à jour de l'affichage
                        for (UtilsFile.Counter_files counter_file : filesAndView) {
                            int nbFiles = 0;
                            for (UtilsFile.Link_file_view link_file_view : counter_file.file_view) {
                                for (int id : ids) {
                                    if (id == link_file_view.f.getId()) {

                                        link_file_view.f.setStatus(RetrieveFile.STATUS_TRANSFERRED);

                                        // When the preference returns 0 for the number of save
                                        // days, a sent row is hidden instead of being left
                                        // visible.
                                        if (Preferences.current_Preferences.getNb_save_day() == 0)
                                            link_file_view.v.setVisibility(View.GONE);

                                        if ( link_file_view.v != null) {
                                            CheckBox cb = (CheckBox) link_file_view.v.findViewById(R.id.file_checkBox);
                                            if (cb != null) {
                                                if (cb.isChecked())
                                                    cb.setChecked(false); // désactivation des checkbox
                                            }
                                        }

                                        TextView textState = (TextView) link_file_view.v.findViewById(R.id.file_status_txt);
                                        textState.setText(R.string.file_sent);
                                        textState.setTextColor(ContextCompat.getColor(getActivity(), R.color.eco_green));
                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                                            link_file_view.v.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.layout_border_green));
                                        else
                                            link_file_view.v.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.layout_border_green));
                                        // Stops scanning the ids once this row has matched one.
                                        break;
                                    }
                                }
                                // Counts the rows still pending after the update, to redraw the
                                // group's badge with the same rule used elsewhere.
                                if (link_file_view.f.getStatus() == RetrieveFile.STATUS_NONE)
                                    nbFiles++;
                            }

                            TextView ticktxt = (TextView) counter_file.ll_counter_view.findViewById(R.id.file_tick_text);
                            ImageView tick = (ImageView) counter_file.ll_counter_view.findViewById(R.id.file_tick);
                            if (nbFiles == 0) {
                                ticktxt.setVisibility(View.GONE);
                                tick.setVisibility(View.VISIBLE);
                                tick.setImageResource(R.drawable.ic_check_circle);
                            } else {
                                ticktxt.setVisibility(View.VISIBLE);
                                tick.setVisibility(View.VISIBLE);
                                tick.setImageResource(R.drawable.ic_red_circle);
                                ticktxt.setText(""+nbFiles);
                            }
                        }

                        // The button is recomputed from nbFileNotAlreadyTransffered after every
                        // result, and the automatic-mode message is refreshed to match.
                        if (nbFileNotAlreadyTransffered == 0) {
                            start_upload.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.eco_green));
                            start_upload.setVisibility(View.GONE);
                        }
                        else {
                            start_upload.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.eco_orange));
                            start_upload.setVisibility(View.VISIBLE);
                        }
                        Msg_auto_all_transfert();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            // Each failure action shows its own message and re-enables the button, so the user can
            // press it again.
            if (action.equals("com.sydatec.ecolink.ACTION_API_CONNECTION_NO_INTERNET")) { // pas de connexion internet, message d'erreur
                Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
                start_upload.setEnabled(true);
            }
            if (action.equals("com.sydatec.ecolink.ACTION_API_UNABLE_TO_CONTACT_SERVER")) { // si le serveur ne répond pas, message d'erreur
                Toast.makeText(getActivity(), R.string.unable_to_contact_server, Toast.LENGTH_SHORT).show();
                start_upload.setEnabled(true);
            }
            if (action.equals("com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE_BY_API")) { // accès refusé par l'api, message d'erreur
                Toast.makeText(getActivity(), R.string.api_not_authorize, Toast.LENGTH_SHORT).show();
                start_upload.setEnabled(true);
            }
        }
    };

    @Override
    protected void registerReceiver() {
        // One receiver is registered with four filters, one action each; since the actions are
        // distinct, a broadcast matches a single registration.
        LocalBroadcastManager managerAPI = LocalBroadcastManager.getInstance(getActivity());
        managerAPI.registerReceiver(mComAPIBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_API_FILE_SENT"));
        managerAPI.registerReceiver(mComAPIBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_API_UNABLE_TO_CONTACT_SERVER"));
        managerAPI.registerReceiver(mComAPIBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_API_CONNECTION_NO_INTERNET"));
        managerAPI.registerReceiver(mComAPIBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE_BY_API"));
    }

    @Override
    protected void unregisterReceiver() {
        // A single call removes all four registrations of the receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mComAPIBroadcastReceiver);
    }
}
