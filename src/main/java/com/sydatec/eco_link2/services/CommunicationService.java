/*
 * Runs API requests on the IntentService worker thread and reports each outcome to the screens by
 * local broadcast. onHandleIntent picks the request from the intent action, and uploadPending
 * chains the file, photo and maintenance uploads for the background job. Every authorized request
 * goes through call, which renews a missing, expired or refused token by running authenticate
 * again with the credentials kept in User.currentUser. Helpers return an int outcome: a non-OK
 * outcome becomes an error broadcast through its index in ERRORS, while success broadcasts carry
 * the server's body or the ids sent.
 */
package com.sydatec.eco_link2.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.db.FilesDAO;
import com.sydatec.eco_link2.db.MaintenanceDAO;
import com.sydatec.eco_link2.db.PhotoDAO;
import com.sydatec.eco_link2.fragments.UploadFragment;
import com.sydatec.eco_link2.lib.communication.Api;
import com.sydatec.eco_link2.lib.communication.Response;
import com.sydatec.eco_link2.lib.communication.Token;
import com.sydatec.eco_link2.models.FileResult;
import com.sydatec.eco_link2.models.Maintenance;
import com.sydatec.eco_link2.models.PhotoFile;
import com.sydatec.eco_link2.models.RetrieveFile;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.utilities.Utils;
import com.sydatec.eco_link2.utilities.UtilsAPI;
import com.sydatec.eco_link2.utilities.UtilsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Talks to the web API (address: string resource api_url) for the screens: login, upload of
 * statement files, photos and maintenance forms, last GSM transmission of a counter, sites with
 * their GPS position. Each request ends in a local broadcast com.sydatec.ecolink.ACTION_API_*.
 */
public class CommunicationService extends IntentService {
    private static final String TAG = "CommunicationService";
    private static final String ACTION = "com.sydatec.ecolink.ACTION_API_";

    // Outcome of a call, each error with its own broadcast
    private static final int OK = 0;
    private static final int NO_INTERNET = 1;
    private static final int UNABLE_TO_CONTACT_SERVER = 2;
    private static final int UNAUTHORIZE = 3;
    private static final int UNAUTHORIZE_BY_API = 4;
    /**
     * Indexed by the outcome codes above, so its order must follow their values; slot 0 stays null
     * because OK never produces an error broadcast.
     */
    private static final String[] ERRORS = {null, "CONNECTION_NO_INTERNET", "UNABLE_TO_CONTACT_SERVER",
            "CONNECTION_UNAUTHORIZE", "CONNECTION_UNAUTHORIZE_BY_API"};

    public CommunicationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without an action has no request to run and is dropped silently, as are
        // unknown actions below.
        if (intent == null || intent.getAction() == null)
            return;
        int result;
        switch (intent.getAction()) {
            case "MESSAGE_API_AUTHENTICATION":
                result = authenticate(this, intent.getStringExtra("username"), intent.getStringExtra("password"));
                // Only authentication sends its success here; the other requests broadcast their
                // own result inside get and postFiles.
                if (result == OK)
                    broadcast(this, new Intent(ACTION + "CONNECTION_SUCESS"));
                break;
            case "MESSAGE_API_POST_FILES_MANUALLY":
                result = postFiles(this, intent.getIntArrayExtra("com.sydatec.ecolink.EXTRAS_ID_FILES"), false);
                break;
            case "MESSAGE_API_GET_LAST_GSM":
                HashMap<String, String> serial = new HashMap<>();
                serial.put("serial", intent.getStringExtra("serial"));
                result = get(this, "/api/gsm", serial, "GET_LAST_GSM_INFOS", "com.sydatec.ecolink.EXTRAS_LAST_GSM");
                break;
            case "MESSAGE_API_GET_SITES_GPS":
                HashMap<String, String> position = new HashMap<>();
                // Without a latitude extra the sites request goes out with no position; a latitude
                // without a longitude sends longitude 0.
                if (intent.hasExtra("latitude")) {
                    position.put("latitude", "" + intent.getDoubleExtra("latitude", 0));
                    position.put("longitude", "" + intent.getDoubleExtra("longitude", 0));
                }
                result = get(this, "/api/sites", position, "GET_SITES_GPS_INFOS", "com.sydatec.ecolink.EXTRAS_GPS_SITES");
                break;
            default:
                return;
        }
        // A non-zero outcome picks its action suffix by index, e.g. UNAUTHORIZE_BY_API (4)
        // broadcasts com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE_BY_API.
        if (result != OK)
            broadcast(this, new Intent(ACTION + ERRORS[result]));
    }

    /**
     * Upload of everything pending, for the automatic upload job. Returns false when the server
     * could not be reached, so the job is run again later.
     */
    public static boolean uploadPending(Context ctx) {
        // Each stage runs only if the previous one returned OK, so a network failure while sending
        // files leaves photos and forms for the next run.
        int result = postFiles(ctx, null, true);
        if (result == OK)
            result = postPhotos(ctx);
        if (result == OK)
            result = postMaintenances(ctx);
        if (result != OK)
            broadcast(ctx, new Intent(ACTION + ERRORS[result]));
        // Authorization failures count as done: only the two network outcomes make the job run
        // again.
        return result != NO_INTERNET && result != UNABLE_TO_CONTACT_SERVER;
    }

    private static String url(Context ctx, String path) {
        return ctx.getString(R.string.api_url) + path;
    }

    private static void broadcast(Context ctx, Intent intent) {
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    private static int error(Response response) {
        // A missing response, code 0 or any 5xx counts as an unreachable server; apart from 403,
        // every other failing code counts as a plain refusal, e.g. 400 gives UNAUTHORIZE.
        if (response == null || response.getCode() == 0 || response.getCode() >= 500)
            return UNABLE_TO_CONTACT_SERVER;
        return response.getCode() == 403 ? UNAUTHORIZE_BY_API : UNAUTHORIZE;
    }

    /**
     * Direct grant with the typed credentials, then reads the account (rights, totems, version
     * notice) into User.currentUser and saves it.
     */
    private static int authenticate(Context ctx, String username, String password) {
        if (!UtilsAPI.isOnline(ctx))
            return NO_INTERNET;
        Token token = new Token(username, password, url(ctx, "/auth"), true);
        // No access token means the grant failed; the reason is read from the last response
        // recorded by Api.
        if (token.getAccess_token() == null)
            return error(Api.getLastResponse());

        // The app version is sent when it can be read; otherwise /api/user is called without it.
        HashMap<String, String> version = new HashMap<>();
        try {
            version.put("version", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        Response response = Api.request("GET", url(ctx, "/api/user"), version, null, token, null, null, 20);
        if (!response.isSucess())
            return error(response);
        JsonObject json = new JsonParser().parse(response.getResult()).getAsJsonObject();
        User user = new Gson().fromJson(json, User.class);
        // The typed password is kept on the user so call can authenticate again later without
        // asking for it.
        user.setPass(password);
        JsonElement newVersion = json.get("newVersion");
        // A reply without newVersion is stored as "0".
        User.newVersion = newVersion == null ? "0" : newVersion.getAsString();
        User.currentUser = user;
        User.saveCurrent_User(ctx);
        // An app the server no longer accepts ("2") keeps no token: the device list logs the user out.
        Api.api_ecolink.setToken("2".equals(User.newVersion) ? null : token);
        return OK;
    }

    /**
     * A call made with the user's token. A missing or refused token is renewed with the stored
     * credentials, once.
     */
    private static Response call(Context ctx, String method, String path, HashMap<String, String> params, HashMap<String, String> headers, String body, File file) {
        // Read before any renewal; a null here also marks the retry made below, which keeps that
        // retry from retrying again.
        Token token = Api.api_ecolink.getToken();
        if (token == null || token.getAccess_token() == null || token.isExpired()) {
            if (User.currentUser == null)
                return new Response(401, null);
            // On success this replaces the shared token in Api.api_ecolink.
            int result = authenticate(ctx, User.currentUser.getUsername(), User.currentUser.getPass());
            if (result != OK)
                return new Response(result == UNAUTHORIZE_BY_API ? 403 : result == UNAUTHORIZE ? 401 : 0, null);
        }
        // The token is read again because authenticate may have replaced it.
        Response response = Api.request(method, url(ctx, path), params, headers, Api.api_ecolink.getToken(), body, file, 60);
        // A 401 with a token that existed before this call clears the token and retries once; in
        // the retry the local token is null, so a second 401 is returned to the caller.
        if (response.getCode() == 401 && token != null) {
            Api.api_ecolink.setToken(null);
            return call(ctx, method, path, params, headers, body, file);
        }
        return response;
    }

    private static int get(Context ctx, String path, HashMap<String, String> params, String action, String extra) {
        if (!UtilsAPI.isOnline(ctx))
            return NO_INTERNET;
        Response response = call(ctx, "GET", path, params, null, null, null);
        // An unknown serial is answered 404 with a JSON body ({"statusCode":404}), shown as such
        if (!response.isSucess() && response.getCode() != 404)
            return error(response);
        // The body, or the 404 JSON, is passed as a string extra for the screen to parse.
        broadcast(ctx, new Intent(ACTION + action).putExtra(extra, response.getResult()));
        return OK;
    }

    /**
     * Sends the statement files with the given ids (null: every file not sent yet), each with the
     * account's credentials written in, and marks the accepted ones transferred.
     */
    private static int postFiles(Context ctx, int[] ids, boolean automatic) {
        if (!UtilsAPI.isOnline(ctx))
            return NO_INTERNET;
        int result = OK;
        ArrayList<Integer> sent = new ArrayList<>();
        FilesDAO dao = new FilesDAO(ctx);
        dao.open();
        // Null ids select every file with status none; given ids select those files whatever their
        // status.
        ArrayList<RetrieveFile> files = ids == null ? dao.getFiles(RetrieveFile.STATUS_NONE, null) : dao.getFiles(null, null, ids);
        for (RetrieveFile f : files) {
            // A record whose file is gone from storage is skipped and keeps its status.
            if (!f.getFile().exists())
                continue;
            if (User.currentUser != null)
                UtilsFile.addCredentials(f.getFile(), automatic);
            HashMap<String, String> params = new HashMap<>();
            params.put("filename", f.getFilename());
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "text/plain; charset=UTF-8");
            Response response = call(ctx, "POST", "/api/files", params, headers, null, f.getFile());
            // A transport or authorization failure stops the loop; files handled before it keep
            // their transferred status.
            if (!response.isSucess()) {
                result = error(response);
                break;
            }
            FileResult fileResult = new Gson().fromJson(response.getResult(), FileResult.class);
            Log.i(TAG, f.getFilename() + ": " + fileResult.getNumError() + " " + fileResult.getDateDebut() + " -> "
                    + fileResult.getDateFin() + " " + fileResult.getNbDataSave() + "/" + fileResult.getNbData());
            // A non-zero numError from the server leaves the file untransferred, but the loop goes
            // on to the next file.
            if (fileResult.getNumError() == 0) {
                dao.updateStatus(f, RetrieveFile.STATUS_TRANSFERRED);
                sent.add(f.getId());
            }
        }
        // The pending count is refreshed from the database even after a failure, since some files
        // may already have been marked.
        UploadFragment.nbFileNotAlreadyTransffered = dao.getFiles(RetrieveFile.STATUS_NONE, null).size();
        dao.close();

        // The sent list is broadcast when every file went through, even if none was sent, or when
        // a failure came after some were accepted; e.g. with three files, the first accepted and
        // the second answered 500, FILE_SENT carries the first id and the caller then broadcasts
        // UNABLE_TO_CONTACT_SERVER.
        if (result == OK || !sent.isEmpty()) {
            int[] sentIds = new int[sent.size()];
            for (int i = 0; i < sentIds.length; i++)
                sentIds[i] = sent.get(i);
            broadcast(ctx, new Intent(ACTION + "FILE_SENT").putExtra("com.sydatec.ecolink.EXTRAS_FILE_SENT_RESULT", sentIds));
        }
        return result;
    }

    /**
     * Sends each photo with its counter serial and marks it transferred once the server accepts
     * it; it checks no connectivity itself, and in uploadPending it runs only after postFiles,
     * which does.
     */
    private static int postPhotos(Context ctx) {
        PhotoDAO dao = new PhotoDAO(ctx);
        dao.open();
        ArrayList<PhotoFile> photos = new ArrayList<>();
        dao.getPhotos(photos, null, false, ctx);
        int result = OK;
        for (PhotoFile p : photos) {
            // Photos whose file is gone are skipped and stay pending.
            if (!p.getFile().exists())
                continue;
            HashMap<String, String> params = new HashMap<>();
            params.put("filename", p.getFile().getName());
            params.put("counter_serial", p.getCounter_serial());
            HashMap<String, String> headers = new HashMap<>();
            // The content type comes from the file extension, falling back to
            // application/octet-stream.
            headers.put("Content-Type", Utils.getMimeType(p.getFile().getName()));
            Response response = call(ctx, "POST", "/api/photos", params, headers, null, p.getFile());
            if (!response.isSucess()) {
                result = error(response);
                break;
            }
            dao.UpdateTransferredPhoto(p);
        }
        dao.close();
        return result;
    }

    /**
     * Posts each stored maintenance form as JSON and deletes it locally once accepted, so an
     * accepted form is not sent twice; the first failure leaves that form and the rest for a later
     * run.
     */
    private static int postMaintenances(Context ctx) {
        MaintenanceDAO dao = new MaintenanceDAO(ctx);
        dao.open();
        int result = OK;
        for (Maintenance m : dao.getMaintenances()) {
            JsonObject json = new JsonObject();
            json.addProperty("date", m.getDate());
            json.addProperty("serial", m.getSerial());
            json.addProperty("new_serial", m.getNew_serial());
            json.addProperty("battery", m.isBattery_change());
            json.addProperty("comment", m.getComment());
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            Response response = call(ctx, "POST", "/api/maintenance", null, headers, json.toString(), null);
            if (!response.isSucess()) {
                result = error(response);
                break;
            }
            dao.deleteMaintenance(m.getId());
        }
        dao.close();
        return result;
    }
}
