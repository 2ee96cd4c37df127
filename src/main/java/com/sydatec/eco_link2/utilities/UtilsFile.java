/*
 * Groups retrieved files by counter for display, and rewrites a file so that the current user's
 * credentials follow its "[visio]" line. regroup_files_by_counter wraps each file with a view slot
 * and a check flag. addCredentials reads the static User.currentUser and
 * Preferences.current_Preferences, so both must be set before it runs. It writes through a sibling
 * ".tmp" file that replaces the original once the copy is complete.
 */
package com.sydatec.eco_link2.utilities;

import android.widget.LinearLayout;

import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.models.RetrieveFile;
import com.sydatec.eco_link2.models.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class UtilsFile {

    public final static String DIRECTORY_FILES="files";
    public static final String DIRECTORY_ECOLINK_OLD_VERSION_FILES="upload";
    public static final String DIRECTORY_ECOLINK_OLD_VERSION_FILES_ARCHIVE="archive";
    public static String UPLOAD_PATH_DIRECTORY;



    /**
     * Regroupe les fichiers par compteur dans la liste
     *
     * @param files la liste des fichiers
     */
    static public ArrayList<Counter_files> regroup_files_by_counter(ArrayList<RetrieveFile> files) {
        // Only consecutive files with equal serials share a group, so serials A, A, B, A give
        // three groups of 2, 1 and 1 files; an empty list gives an empty result.
        ArrayList<Counter_files> counter_files = new ArrayList<Counter_files>();
        for (RetrieveFile f : files) {
            if (counter_files.size() == 0 || !counter_files.get(counter_files.size() - 1).serial.equals(f.getSerialNumber())) {
                Counter_files p = new Counter_files();
                p.name = f.getCounter_name();
                p.serial = f.getSerialNumber();
                Link_file_view fv = new Link_file_view();
                fv.f = f;
                p.file_view.add(fv);
                counter_files.add(p);
            } else {
                Link_file_view fv = new Link_file_view();
                fv.f = f;
                counter_files.get(counter_files.size() - 1).file_view.add(fv);
            }
        }
        return counter_files;
    }

    /**
     * Pairs a file with its row view, which is null until one is attached, and a selection flag
     * that starts false.
     */
    public static class Link_file_view{
        public RetrieveFile f;
        public LinearLayout v = null;
        public boolean isCheck=false;
    }

    /**
     * One run of files that share a serial number; name is taken from the run's first file.
     */
    public static class Counter_files{
        public ArrayList<Link_file_view> file_view = new ArrayList<Link_file_view>();
        public String serial;
        public String name;
        public LinearLayout ll_counter_view;
    }


    public static void addCredentials(File file,boolean automatic) {
        File ftmp;
        FileOutputStream fos;
        BufferedReader br;
        String tmp;
        boolean ok=false;

        // Unknown modes keep the default "COMPLETE", and so does mode 2, so only OVERWRITE changes
        // the written text.
        int mode=Preferences.current_Preferences.getDatabase_save_Mode();
        String mode_text="COMPLETE";
        switch (mode){
            case Preferences.COMPLETE:
                mode_text="COMPLETE";
                break;
            case Preferences.OVERWRITE:
                mode_text="OVERWRITE";
                break;
            case 2:
                mode_text="COMPLETE";
                break;
        }

        if(file.exists()){
            try {
                ftmp=new File(file.getParent(), file.getName() + ".tmp");
                // If a ".tmp" file already exists, createNewFile returns false and nothing is
                // rewritten.
                if(ftmp.createNewFile()){
                    fos = new FileOutputStream(ftmp);
                    br=new BufferedReader(new FileReader(file.getAbsolutePath()));
                    tmp=new String();
                    while(!ok && (tmp=br.readLine())!=null){
                        fos.write((tmp+"\n").getBytes());
                        if(tmp.equals("[visio]")){
                            ok=true;
                            // The password is written only as its UtilsAPI.md5 hash.
                            fos.write(("accountId="+User.currentUser.getId()+"\n"+
                                    "accountType="+User.currentUser.getAccountType()+"\n"+
                                    "user= "+User.currentUser.getUsername()+"\n"+
                                    "Hash="+UtilsAPI.md5(User.currentUser.getPass())+"\n"+
                                    "DataMode="+mode_text+"\n"+
                                    ((automatic)?"AUTOMATIC_TRANSFERT=1":"AUTOMATIC_TRANSFERT=0\n")).getBytes());
                            // Skip the previous header lines up to the [DATA] section
                            while((tmp=br.readLine())!=null){
                                // Lines between "[visio]" and the first line starting with
                                // "[DATA]" are dropped in favour of the block above; without such
                                // a line, everything after "[visio]" is dropped.
                                if(tmp.startsWith("[DATA]")){
                                    fos.write(("\n" + tmp + "\n").getBytes());
                                    break;
                                }
                            }
                        }
                    }
                    // Copies the rest of the file; if "[visio]" never appeared, the first loop has
                    // already copied every line.
                    while((tmp=br.readLine())!=null){
                        fos.write((tmp+"\n").getBytes());
                    }

                    fos.close();
                    br.close();
                    // The temp file takes the original's name only after a successful delete.
                    if(file.delete()){
                        ftmp.renameTo(file);
                    }

                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}
