package com.sydatec.eco_link2.utilities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.android.job.JobRequest;
import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.db.FilesDAO;
import com.sydatec.eco_link2.fragments.BaseFragment;
import com.sydatec.eco_link2.fragments.DisplayFragment;
import com.sydatec.eco_link2.fragments.UploadFragment;
import com.sydatec.eco_link2.job.CommunicationJob;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.Practice;
import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.models.RetrieveFile;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.totem.fragments.TotemDisplayFragment;
import com.sydatec.eco_link2.totem.models.Afficheur;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Static helpers shared by the screens: messages to the Bluetooth service, list sizing, in-place
 * editors, upload badge and automatic upload, date formats and the groupings of a counter's
 * practices drawn by DisplayFragment.
 */
public class Utils {

    public static final DateFormat datetimeHisto = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
    public static final DateFormat datetimeformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
    public static final DateFormat timeChart = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
    public static final DateFormat timeChartMedium = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

    /**
     * Sends message what to the service. Returns false when nothing was sent (not bound, no
     * service or the service is gone). Touches no view, so it may run off the main thread.
     */
    public static boolean SendMessage(boolean bound, Messenger service, int what, Bundle data, Messenger replyTo) {
        if (!bound || service == null) return false;
        Message msg = Message.obtain(null, what);
        if (data != null) msg.setData(data);
        msg.replyTo = replyTo;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }

    /**
     * Sizes a ListView held in a scrolling parent to its rows, at most maxRows of them when
     * maxRows is not null.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, Integer maxRows) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        int rows = maxRows == null ? adapter.getCount() : Math.min(maxRows, adapter.getCount());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < rows; i++) {
            View item = adapter.getView(i, null, listView);
            if (item.getLayoutParams() == null)
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(rows - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * In-place editor of a label: the pencil opens the editor, the validate button copies the
     * value back to the label and sends it through the fragment (name/comment of a counter,
     * value of a totem display). The pencil's visibility is left to the fragment.
     */
    public static void initEditText(final BaseFragment fragment, final int fieldId, final TextView label, final EditText editor,
                                    final ImageView editButton, int maxLength, final ImageView validateButton) {
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                label.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                editor.setText(label.getText());
                editor.setVisibility(View.VISIBLE);
                validateButton.setVisibility(View.VISIBLE);
                ((MainActivity) fragment.getActivity()).setBottomTabVisibility(false);
                editor.requestFocus();
                InputMethodManager imm = (InputMethodManager) editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = editor.getText().toString();
                label.setText(value);
                label.setVisibility(View.VISIBLE);
                editor.setVisibility(View.GONE);
                validateButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
                ((MainActivity) fragment.getActivity()).setBottomTabVisibility(true);

                if (fragment instanceof DisplayFragment) {
                    Counter counter = BluetoothService.getInstance() != null ? BluetoothService.getInstance().getCounter() : null;
                    String name = counter != null ? counter.getName() : "";
                    String comment = counter != null ? counter.getComment() : "";
                    if (fieldId == DisplayFragment.ID_NAME) name = value;
                    else comment = value;
                    ((DisplayFragment) fragment).setCounterNameAndComment(name, comment);
                } else if (fragment instanceof TotemDisplayFragment) {
                    ((TotemDisplayFragment) fragment).setTotemDisplay(getTotemCommand(fieldId), value);
                }
            }
        });
    }

    /** Totem frame name of a display type (Afficheur), the key of the value sent with message 100. */
    private static String getTotemCommand(int type) {
        switch (type) {
            case Afficheur.TYPE_YEARLYA: return "DCAI";
            case Afficheur.TYPE_YEARLYB: return "DCAO";
            case Afficheur.TYPE_MONTHLYA: return "DCMI";
            case Afficheur.TYPE_MONTHLYB: return "DCMO";
            case Afficheur.TYPE_DAILYA: return "DCJI";
            case Afficheur.TYPE_DAILYB: return "DCJO";
            default: return "DCCU";
        }
    }

    /**
     * Counts the statement files still to upload (status 0) for a counter, or for all counters
     * when serial is null, keeps it in UploadFragment and shows it on the upload tab.
     */
    public static int refreshFileToUpload(MainActivity activity, String serial) {
        FilesDAO filesDAO = new FilesDAO(activity);
        filesDAO.open();
        int count = filesDAO.getFiles(RetrieveFile.STATUS_NONE, serial).size();
        filesDAO.close();
        UploadFragment.nbFileNotAlreadyTransffered = count;
        activity.setUploadBadge(count);
        return count;
    }

    /**
     * Runs the upload job now when the preferences ask for an automatic upload, outside demo mode
     * and for a user allowed to upload.
     */
    public static void start_auto_upload() {
        if (Preferences.current_Preferences.getUpload_Mode() == Preferences.MANUEL || BluetoothService.BOUCHON || !User.rights(User.RIGHT_UPLOAD_FILE))
            return;
        new JobRequest.Builder(CommunicationJob.TAG).startNow().build().schedule();
    }

    public static void changeColor(ImageView image) {
        changeColor(image, ContextCompat.getColor(image.getContext(), R.color.eco_green));
    }

    public static void changeColor(ImageView image, int color) {
        image.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public static void removeAllChildViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) removeAllChildViews((ViewGroup) group.getChildAt(i));
        }
        group.removeAllViews();
    }

    /** Filters refusing any input whose integer value leaves [min, max]. */
    public static InputFilter[] getMinMaxFilter(final int min, final int max) {
        return new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
                if (result.isEmpty()) return null;
                try {
                    int value = Integer.parseInt(result);
                    if (value >= min && value <= max) return null;
                } catch (NumberFormatException e) {
                }
                return "";
            }
        }};
    }

    public static String getMimeType(String fileName) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    public static String getCounterType(Counter counter, Context context) {
        String type;
        switch (counter.getmCounterType()) {
            case Counter.COUNTER_TYPE_COMBO1: type = "Combo 1"; break;
            case Counter.COUNTER_TYPE_COMBO2: type = "Combo 2"; break;
            case Counter.COUNTER_TYPE_BOITIER_ECO: type = "Boitier Eco"; break;
            case Counter.COUNTER_TYPE_INSTANT_COUNTING: type = "Instant counting"; break;
            case Counter.COUNTER_TYPE_CITIX: type = "Citix"; break;
            case Counter.COUNTER_TYPE_ICOS: type = "Icos"; break;
            case Counter.COUNTER_TYPE_QUANTIUM: type = "Quantium"; break;
            case Counter.COUNTER_TYPE_EURECAM: type = "Eurecam"; break;
            case Counter.COUNTER_TYPE_COMETH: type = "Cometh"; break;
            default: return context.getString(R.string.sensor_type_undefined);
        }
        return counter.isMultiMobile() ? type + " Multi-Mobile" : type;
    }

    /** Copy of p with another count, so the counter's own practices are never changed. */
    private static Practice copy(Practice p, long count) {
        return new Practice(p.getIndexCount(), p.getLinkedSensor(), p.getName(), p.getWay(), count);
    }

    /**
     * Groups practices into blocks (in order of first appearance) for a DisplayFragment mode;
     * practices with the same block and row keys are summed into one row.
     */
    private static ArrayList<ArrayList<Practice>> group(Practice[] practices, int mode) {
        LinkedHashMap<String, LinkedHashMap<String, Practice>> blocks = new LinkedHashMap<>();
        for (int i = 0; i < practices.length; i++) {
            Practice p = practices[i];
            if (p == null) continue;
            String blockKey, rowKey;
            switch (mode) {
                case DisplayFragment.MODE_AGREG_PRACTICE_WAY: blockKey = p.getName().name(); rowKey = p.getWay().name(); break;
                case DisplayFragment.MODE_AGREG_PRACTICE: blockKey = ""; rowKey = p.getName().name(); break;
                case DisplayFragment.MODE_AGREG_WAY: blockKey = ""; rowKey = p.getWay().name(); break;
                case DisplayFragment.MODE_SENSOR: blockKey = "" + p.getLinkedSensor(); rowKey = "" + i; break;
                default: blockKey = "" + i; rowKey = "" + i; break;
            }
            LinkedHashMap<String, Practice> rows = blocks.get(blockKey);
            if (rows == null) {
                rows = new LinkedHashMap<>();
                blocks.put(blockKey, rows);
            }
            Practice row = rows.get(rowKey);
            rows.put(rowKey, row == null ? copy(p, p.getCount()) : copy(row, row.getCount() + p.getCount()));
        }
        ArrayList<ArrayList<Practice>> result = new ArrayList<>();
        for (LinkedHashMap<String, Practice> rows : blocks.values()) result.add(new ArrayList<>(rows.values()));
        return result;
    }

    /** One block per channel, nothing summed. */
    public static ArrayList<ArrayList<Practice>> GET_NO_AGREG(Practice[] practices) {
        return group(practices, DisplayFragment.MODE_NO_AGREG);
    }

    /** One block per practice name, one row per way summed over the channels of that name and way. */
    public static ArrayList<ArrayList<Practice>> GET_AGREG_PRACTICE_WAY(Practice[] practices) {
        return group(practices, DisplayFragment.MODE_AGREG_PRACTICE_WAY);
    }

    /** One block, one row per practice name summed over ways. */
    public static ArrayList<ArrayList<Practice>> GET_AGREG_PRACTICE(Practice[] practices) {
        return group(practices, DisplayFragment.MODE_AGREG_PRACTICE);
    }

    /** One block, one row per way summed over practices. */
    public static ArrayList<ArrayList<Practice>> GET_AGREG_WAY(Practice[] practices) {
        return group(practices, DisplayFragment.MODE_AGREG_WAY);
    }

    /** One block per linked sensor, one row per channel of that sensor. */
    public static ArrayList<ArrayList<Practice>> GET_AGREG_SENSOR(Practice[] practices) {
        return group(practices, DisplayFragment.MODE_SENSOR);
    }
}
