/*
 * Shows one onboarding page. newInstance packs a model's image resource, title and body into
 * fragment arguments, onCreate rebuilds a model from them, and onCreateView inflates the page,
 * loads the image with Glide and styles the text white. Arguments are kept when the system
 * re-creates the fragment, so the page restores from them. setModelOnBoarding swaps content in
 * place and needs onCreateView to have bound the views.
 */
package com.dratelio.securevpn.onboarding;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.dratelio.ModelOnBoarding;
import com.dratelio.securevpn.R;
import com.dratelio.securevpn.activities.BaseFragment;

public class OnboardingFragment extends BaseFragment {

    private static final String image_id = "image_id";
    private static final String title_id = "title_id";
    private static final String body_id = "body_id";

    private ImageView imageView;
    private TextView title;
    private TextView body;
    private int image_gif;
    private ModelOnBoarding modelOnBoarding;

    public static OnboardingFragment newInstance(ModelOnBoarding model){
        OnboardingFragment onboardingFragment = new OnboardingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(image_id, model.getImage());
        bundle.putString(title_id, model.getTitle());
        bundle.putString(body_id, model.getBody());
        onboardingFragment.setArguments(bundle);
        return onboardingFragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values stored with putInt and putString are read back with getSerializable; the cast
        // unboxes the Integer.
        int imageId = (int) getArguments().getSerializable(image_id);
        String titleText = (String) getArguments().getSerializable(title_id);
        String bodyText = (String) getArguments().getSerializable(body_id);
        modelOnBoarding = new ModelOnBoarding(imageId, titleText, bodyText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View onboardView = inflater.inflate(R.layout.panth_item_onboarding, container, false);

        imageView = onboardView.findViewById(R.id.imageOnboard);
        title = onboardView.findViewById(R.id.titleOnboard);
        body = onboardView.findViewById(R.id.bodyOnboard);

        FragmentActivity context = getActivity();
        contextCre=context;




        image_gif = modelOnBoarding.getImage();

        // Glide.with(activity) ties the image load to the activity's lifecycle.
        Glide.with(context).load(image_gif).into(imageView);
        title.setText(modelOnBoarding.getTitle());
        title.setTextColor(Color.parseColor("#ffffff"));
        // setTextSize with one argument uses sp, so the sizes follow the user's font scale.
        title.setTextSize(33);
        body.setText(modelOnBoarding.getBody());
        body.setTextColor(Color.parseColor("#ffffff"));
        body.setTextSize(16);




        return onboardView;
    }

    public void setModelOnBoarding(ModelOnBoarding modelOnBoarding) {
        imageView.setImageResource(modelOnBoarding.getImage());
        title.setText(modelOnBoarding.getTitle());
        body.setText(modelOnBoarding.getBody());
    }
}
