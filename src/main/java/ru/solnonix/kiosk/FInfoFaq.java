/*
 * Shows the questions-and-answers text in the shared f_info layout, whose root must be a TextView,
 * or the cast throws ClassCastException; a fresh view is built each time.
 */
package ru.solnonix.kiosk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Вкладка «Вопросы и ответы».
 */
public class FInfoFaq extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.f_info, container, false);
        view.setText(R.string.info_faq);
        return view;
    }
}
