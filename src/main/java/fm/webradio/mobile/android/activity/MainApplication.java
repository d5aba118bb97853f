/*
 * Sets up ad, analytics and image-loading libraries when the process starts, then loads the radio
 * list from the database and keeps it in memory keyed by radio number. Callers look radios up by
 * number, get the full or favorite list ordered by position, and step to the next or previous
 * radio with wraparound. Selected radios are reported to Firebase Analytics as content-selection
 * events.
 */
package fm.webradio.mobile.android.activity;

import android.app.Application;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.helper.RadioHelper;
import fm.webradio.mobile.android.model.Radio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainApplication extends Application {

    private SparseArray<Radio> mAllRadios;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(getApplicationContext(), getString(R.string.app_ad_id));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        // The shared image loader has to be initialized here, before any screen asks it to display
        // an image.
        ImageLoader.getInstance().init(config);

        List<Radio> allRadios = RadioHelper.instance.loadAllRadiosFromDb(this);

        setAllRadios(allRadios);
    }

    /**
     * Sorts the caller's list in place by position before indexing it by number. If two radios
     * share a number, the one with the higher position is put last and is the one kept.
     */
    public void setAllRadios(List<Radio> allRadios){
        Collections.sort(allRadios, new Comparator<Radio>() {
            @Override
            public int compare(Radio lhs, Radio rhs) {
                return Integer.valueOf(lhs.getPosition()).compareTo(rhs.getPosition());
            }
        });

        mAllRadios = new SparseArray<>(allRadios.size());
        for (Radio radio :
                allRadios) {
            mAllRadios.put(radio.getNumber(), radio);
        }
    }

    /**
     * Returns null when no radio has that number.
     */
    public Radio getRadioByNumber(int number){
        return mAllRadios.get(number, null);
    }

    /**
     * Uses position order with wraparound. With three radios, the one at index 2 leads back to
     * index 0. A radio that is not in the list gives index -1, so the first radio is returned.
     */
    public Radio getNextRadio(Radio selectedRadio){
        List<Radio> all = getAllRadios();

        int currentIndex = all.indexOf(selectedRadio);
        if (currentIndex < all.size() - 1) {
            selectedRadio = all.get(currentIndex + 1);
        }else{
            selectedRadio = all.get(0);
        }

        return selectedRadio;
    }

    /**
     * The first radio, or one not in the list (index -1), wraps to the last radio.
     */
    public Radio getPreviousRadio(Radio selectedRadio){
        List<Radio> all = getAllRadios();

        int currentIndex = all.indexOf(selectedRadio);
        if (currentIndex > 0) {
            selectedRadio = all.get(currentIndex - 1);
        }else{
            selectedRadio = all.get(all.size() - 1);
        }

        return selectedRadio;
    }

    /**
     * The sparse array iterates in number order, so the copy is sorted again. For example, number
     * 1 at position 5 and number 2 at position 3 come out with number 2 first.
     */
    public List<Radio> getAllRadios(){
        List<Radio> list = new ArrayList<>();
        int count = mAllRadios.size();
        for (int i = 0; i < count; i++) {
            Radio item = mAllRadios.valueAt(i);
            list.add(item);
        }
        Collections.sort(list, new Comparator<Radio>() {
            @Override
            public int compare(Radio lhs, Radio rhs) {
                return Integer.valueOf(lhs.getPosition()).compareTo(rhs.getPosition());
            }
        });
        return list;
    }

    public List<Radio> getFavorites(){
        List<Radio> list = new ArrayList<>();
        int count = mAllRadios.size();
        for (int i = 0; i < count; i++) {
            Radio item = mAllRadios.valueAt(i);
            if (item.isFavorite()){
                list.add(item);
            }
        }
        Collections.sort(list, new Comparator<Radio>() {
            @Override
            public int compare(Radio lhs, Radio rhs) {
                return Integer.valueOf(lhs.getPosition()).compareTo(rhs.getPosition());
            }
        });
        return list;
    }

    public void trackSelectedRadio(Radio radio){
        Bundle bundle = new Bundle();
        // The stream URL is used as the item ID and the display name as the item name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, radio.getStreamUrl());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, radio.getName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "radio");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

}
