/*
 * Plays a short sound clip for a practice and direction a given number of times, as work run on an
 * IntentService worker thread. The intent carries the practice name, play count and direction as
 * extras, and the static sound_enable flag shared across the process gates all playback. Both
 * strings are mapped through Practice to enums that choose a raw audio resource, and one
 * MediaPlayer plays it repeatedly before being released.
 */
package com.sydatec.eco_link2.services;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaPlayer;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.models.Practice;

public class AudioService extends IntentService {
    /**
     * Static and false by default, so nothing plays until other code sets it true.
     */
    static public boolean sound_enable = false;

    public AudioService() {
        super("EcoLinkAudioService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String pratique = intent.getStringExtra("pratique");
        int nbPlays = intent.getIntExtra("nb",0);
        String s_way = intent.getStringExtra("sens");

        // Only counts from 1 to 10 pass; a missing "nb" extra defaults to 0 and the intent is
        // dropped, as it is when either string is missing.
        if (!sound_enable || pratique == null || nbPlays <= 0 || nbPlays > 10 || s_way == null)
            return;


        Practice.PracticeName practiceName = Practice.practiceNameFromString(pratique);
        Practice.PracticeWay practiceWay = Practice.practiceWayFromString(s_way);

        // Every branch below assigns resource, so this starting value is always replaced.
        int resource = R.raw.pieton_out;


        // In each branch any direction other than OUT, including IN, selects the _in clip.
        if(practiceName ==  Practice.PracticeName.AUTO){
            if(practiceWay == Practice.PracticeWay.OUT)
                resource = R.raw.auto_out;
            else
                resource = R.raw.auto_in;
        }else if(practiceName ==  Practice.PracticeName.BUS){
            if(practiceWay == Practice.PracticeWay.OUT)
                resource = R.raw.bus_out;
            else
                resource = R.raw.bus_in;
        } else if(practiceName == Practice.PracticeName.BICYCLE){
            if(practiceWay == Practice.PracticeWay.OUT)
                resource = R.raw.velo_out;
            else
                resource = R.raw.velo_in;
        } else if(practiceName ==  Practice.PracticeName.HORSE){
            if(practiceWay == Practice.PracticeWay.OUT)
                resource = R.raw.cheval_out;
            else
                resource = R.raw.cheval_in;
        } else if(practiceName ==  Practice.PracticeName.MOTORBIKE){
            if(practiceWay == Practice.PracticeWay.OUT)
                resource = R.raw.moto_out;
            else
                resource = R.raw.moto_in;
        } else if(practiceName ==  Practice.PracticeName.PEDESTRIAN || practiceName ==  Practice.PracticeName.ESCOOTER){
            if(practiceWay == Practice.PracticeWay.OUT)
                resource = R.raw.pieton_out;
            else
                resource = R.raw.pieton_in;
        }else if(practiceName ==  Practice.PracticeName.KAYAK){
            if(practiceWay == Practice.PracticeWay.OUT)
                resource = R.raw.kayak_out;
            else
                resource = R.raw.kayak_in;
        } else if(practiceName ==  Practice.PracticeName.MINIVAN){
            if(practiceWay == Practice.PracticeWay.OUT)
                resource = R.raw.bus_out;
            else
                resource = R.raw.bus_in;
        } else if(practiceName ==  Practice.PracticeName.UNDEFINED){
            if(practiceWay == Practice.PracticeWay.OUT)
                resource = R.raw.pieton_out;
            else
                resource = R.raw.pieton_in;
        } else{
            // A name that matches none of the cases above gets pieton_in whatever the direction.
            resource = R.raw.pieton_in;
        }
        final MediaPlayer sound = MediaPlayer.create(getApplicationContext(), resource);

        // Each pass restarts the same player and spins until isPlaying turns false; with nb=3 the
        // clip is heard three times in a row, keeping this worker thread busy throughout.
        for (int i = 0; i < nbPlays; i++) {
            sound.start();

            // Wait for the sound to finish before playing it again
            while (sound.isPlaying()) {
            }
        }
        // Frees the player once, after the last play.
        sound.release();
    }
}
