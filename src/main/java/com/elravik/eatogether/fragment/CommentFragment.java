/*
 * Fills the restaurant detail layout with the name, description and banner image passed as string
 * extras in the hosting activity's launching intent. The banner is loaded through the
 * application's shared Volley image loader. A floating write button is tinted with the theme
 * accent colour and shows a short snackbar when tapped.
 */
package com.elravik.eatogether.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.gc.materialdesign.views.ButtonFloat;
import com.github.mrengineer13.snackbar.SnackBar;
import com.elravik.eatogether.R;
import com.elravik.eatogether.util.AppController;
import com.elravik.eatogether.util.FadeInNetworkImageView;

public class CommentFragment extends Fragment{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching it to the container, and the fragment manager
		// attaches it later.
		View rootView = inflater.inflate(R.layout.fragment_restaurant_detail, container, false);

        //【写评论】浮动按钮
        ButtonFloat writeButton=(ButtonFloat)rootView.findViewById(R.id.buttonFloat);
        // Sets the floating button's colour from the theme accent resource.
        writeButton.setBackgroundColor(getResources().getColor(R.color.theme_accent));
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SnackBar.Builder(getActivity())
                        .withMessage("评论功能即将推出，敬请期待")
                        .withDuration(SnackBar.SHORT_SNACK)
                        .show();
            }
        });

        //获得由Intent传递的数据
        Intent intent=getActivity().getIntent();
        // The activity must have been started with an extras bundle; all three values are read
        // from it as strings under these keys.
        String restaurant_name=intent.getExtras().getString("restaurant_name");
        String restaurant_description=intent.getExtras().getString("restaurant_description");
        String restaurant_banner_url=intent.getExtras().getString("restaurant_banner_url");

        //填充视图
        TextView name=(TextView)rootView.findViewById(R.id.restaurant_name);
        name.setText(restaurant_name);
        TextView description=(TextView)rootView.findViewById(R.id.restaurant_description);
        description.setText(restaurant_description);
        //填充菜单大图
        FadeInNetworkImageView banner=(FadeInNetworkImageView)rootView.findViewById(R.id.restaurant_banner);
        // The banner uses the application-wide image loader, so it shares that loader's request
        // queue and cache with other screens.
        ImageLoader imageLoader=AppController.getInstance().getImageLoader();
        banner.setImageUrl(restaurant_banner_url, imageLoader);

		// Returns the filled view for the fragment to display.
		return rootView;
	}

}
