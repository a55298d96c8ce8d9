/*
 * Base for fragments that carry an ad area: onCreateView calls the subclass's createView and then
 * looks up three ad views in the returned layout. Attaching to a BaseActivity host calls
 * onLoadComplete on it. Subclasses supply createView and loadData, and may override onUserVisible,
 * which does nothing here.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ohftsot.sicmu.playermusic.vplay.R;

import media.music.mp3player.musicplayer.activities.BaseActivity;

public abstract class BaseAdsFragment extends Fragment {
    private BaseActivity baseActivity;

    public BaseAdsFragment() {
    }

    LinearLayout adsRoot;
    LinearLayout adsMessage;
    FrameLayout adsArea;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turned off here; a subclass that needs a menu turns it on after calling super.onCreate.
        setHasOptionsMenu(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
            baseActivity.onLoadComplete();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = createView(inflater, container, savedInstanceState);


        // findViewById returns null when the layout has no view with that id, so these fields are
        // null for layouts without the ad views.
        adsRoot = (LinearLayout) view.findViewById(R.id.ll_ads_root);
        adsMessage = (LinearLayout) view.findViewById(R.id.ll_ads_msg);
        adsArea = (FrameLayout) view.findViewById(R.id.fl_ads_area);

        return view;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);



    public abstract void loadData();
    public void onUserVisible(){

    }
}
