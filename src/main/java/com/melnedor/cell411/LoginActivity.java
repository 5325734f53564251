/*
 * Launcher activity on MainActivity with its own layout; it keeps StartFragment on screen whenever
 * the fragment frame would otherwise be empty, both at creation and after the last fragment is
 * popped.
 */
package com.melnedor.cell411;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cell411.push.PushNotifier;
import cell411.ui.base.FragmentFactory;
import cell411.ui.base.FragmentFrame;
import cell411.ui.base.MainActivity;
import cell411.ui.welcome.StartFragment;

import javax.annotation.Nullable;

/**
 * The launcher. It shows StartFragment whenever the start-up thread shows no other page.
 */
public class LoginActivity extends MainActivity {
    private final FragmentFactory mStartFactory = FragmentFactory.fromClass(StartFragment.class);

    public LoginActivity() {
        super(R.layout.activity_login);
    }

    public static void start(Activity aCurAct) {
        Intent lIntent = new Intent(aCurAct, LoginActivity.class);
        // Notification extras from the current activity's intent are copied over, so a launch from
        // a notification keeps its data on the way to this screen.
        PushNotifier.copyNotificationExtras(aCurAct.getIntent(), lIntent);
        aCurAct.startActivity(lIntent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getFragmentFrame().isEmpty())
            push(mStartFactory);
    }

    @Override
    public void onFragmentPopped(FragmentFrame frame, FragmentFactory factory) {
        super.onFragmentPopped(frame, factory);
        // A finishing activity is left empty, so closing it does not push a fresh start page.
        if (frame.isEmpty() && !isFinishing())
            push(mStartFactory);
    }
}
