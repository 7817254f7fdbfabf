/*
 * Shows a static introduction page whose text comes from a string resource holding HTML markup.
 */
package com.calvano.zsd.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvano.zsd.R;

public class HomeFragment extends Fragment {

    View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       rootView = inflater.inflate(R.layout.fragment_home, container, false);

       TextView zsdInfo = (TextView) rootView.findViewById(R.id.zsdInfo);
       // Html.fromHtml turns the string's markup into styled text before it is set.
       zsdInfo.setText(Html.fromHtml(getString(R.string.zsd_intro)));
       return rootView;
    }
}
