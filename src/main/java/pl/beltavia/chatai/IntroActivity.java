/*
 * Splash screen shown while sign-in runs. It fades in its layout, starts a progress display after
 * 1.5 seconds and moves to MainActivity once login succeeds. It listens on the event bus only
 * between onStart and onStop: LoginSuccessEvent opens the main screen and HTTP 426 shows an
 * update-required alert. If the shared state is already logged in, it opens MainActivity at once
 * and forwards the launch extras.
 */
package pl.beltavia.chatai;

import app.chat.JsonParams;
import app.chat.ProgressRunnable;
import app.chat.LoginSuccessEvent;
import app.chat.HttpErrorEvent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import bus.EventBusProvider;
import io.sentry.DialogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.beltavia.chatai.log.LogDatabase;

public class IntroActivity extends AppCompatActivity {
    public final Handler handler = new Handler();
    /**
     * onCreate, onStart and the LoginSuccessEvent handler can each call openMain, so this flag
     * makes sure MainActivity is started only once.
     */
    public boolean launched = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogDatabase.log("IntroActivity", Log.DEBUG, "onCreate");

        ChatApp.setAppLanguage(this);

        setContentView(R.layout.activity_intro);

        //open main if the user is already logged in
        if (ChatApp.instance.state.loggedIn) {
            openMain();
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginSuccessEvent event) {
        openMain();
    }

    @Override
    public final void onStart() {
        super.onStart();

        //open main if the user is already logged in
        if (ChatApp.instance.state.loggedIn) {
            openMain();
            return;
        }

        EventBusProvider.getDefault().register(this);

        LogDatabase.log("IntroActivity", Log.DEBUG, "onStart");

        TextView connectingTextView = findViewById(R.id.connectingTextView);
        ProgressBar progressBar = findViewById(R.id.progressBar);

        // Create an alpha animation
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1500);

        // Find the parent view and
        // apply animation to it.
        ConstraintLayout parent = findViewById(R.id.introConstraintLayout);

        // Assign Animation to Parent View.
        parent.startAnimation(anim);

        // The delay equals the fade duration, so the progress display starts as the fade-in ends.
        handler.postDelayed(new ProgressRunnable(this, progressBar, connectingTextView), 1500);
    }

    @Override
    public final void onStop() {
        super.onStop();

        // Pairs with the registration in onStart, so a stopped activity receives no events.
        EventBusProvider.getDefault().unregister(this);
    }

    public final void openMain() {
        if (!launched) {
            Intent mainActivity = new Intent(IntroActivity.this, MainActivity.class);
            mainActivity.putExtra("START", true);
            // Forwards the shared text and widget action from the launching intent; each is null
            // when absent.
            mainActivity.putExtra("SHARED_TEXT", getIntent().getStringExtra("SHARED_TEXT"));
            mainActivity.putExtra("WIDGET_ACTION", getIntent().getStringExtra("WIDGET_ACTION"));

            startActivity(mainActivity);
            finish();

            launched = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(HttpErrorEvent event) {
        // Only 426 is handled here; other error codes are ignored by this screen.
        if (event.code == 426) {
            DialogHelper.showAlert(this, getString(R.string.update_required), new JsonParams(this), R.string.ok);
        }
    }
}
