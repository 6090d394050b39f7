/*
 * Hosts SafelockSelectFragment in the fragment container and keeps a media set handed in through
 * setMediaSet. Both no-network dialog callbacks are empty, so closing that dialog has no effect
 * here.
 */
package application.com.bridatix.asp.ui.safelock;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import application.com.bridatix.asp.ui.NoNetworkDialogFragment;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.slinkcloud.R;

public class SafelockSelectActivity extends FragmentActivity implements NoNetworkDialogFragment.NoNetworkDialogListener {
    public static final String SAFELOCK_SELECT_FRAG = "safelock_select_fragment";
    CloudGatewayMediaSet theMediaSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safelock_select);

        initView();
    }

    private void initView() {
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the support manager has already restored the fragment under this tag,
        // and adding it again would put a second copy in the container.
        if (fm.findFragmentByTag(SAFELOCK_SELECT_FRAG) != null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment is added only when no restored one is present.
        ft.add(R.id.fragment_container, new SafelockSelectFragment(), SAFELOCK_SELECT_FRAG);
        ft.commit();
    }

    public void setMediaSet(CloudGatewayMediaSet mediaSet) {
        this.theMediaSet = mediaSet;
    }

    @Override
    public void onDialogSucces() {
    }

    @Override
    public void onDialogCanceled() {
    }
}
