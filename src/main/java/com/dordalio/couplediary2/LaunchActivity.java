/*
 * Shows a launch screen while fetching the current Firebase instance token and passing it to the
 * registration helper, and starts a timer at the same time. When the timer completes and the
 * activity is not finishing, goNext closes this screen and opens the guide on the first start or
 * the main screen on later starts.
 */
package com.dordalio.couplediary2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dordalio.couplediary2.models.UserInfo;
import com.dordalio.couplediary2.push.MyFirebaseInstanceIDService;
import com.dordalio.library.utils.TimeChecker;

public class LaunchActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        //화면 진입시 토큰 아이디를 갱신한다.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                MyFirebaseInstanceIDService.sendRegistrationToServer(LaunchActivity.this, token);
                Log.i("##", "mbs_onSuccess");
            }
        });


        TimeChecker timeChecker = new TimeChecker(1, 2000);
        timeChecker.addOnTimeCheckerHandler(new TimeChecker.OnTimeCheckerHandler() {
            @Override
            public void tick() {

            }

            @Override
            public void timeComplete() {
                // Checking isFinishing keeps a late timer from opening a second screen after the
                // user has already left.
                if (!isFinishing()) goNext();
            }
        });
        timeChecker.start();
    }

    private void goNext() {
        finish();
        Intent intent;
        // A missing flag reads as true, so the first launch shows the guide. The flag is written
        // as false at once, so later launches go to the main screen.
        if (UserInfo.getBoolean(this, UserInfo.KEY_FIRST_START, true)) {
            intent = new Intent(this, GuideActivity.class);
            UserInfo.putBoolean(this, UserInfo.KEY_FIRST_START, false);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
    }
}
