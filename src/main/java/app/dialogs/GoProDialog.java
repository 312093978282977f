/*
 * Sells the pro upgrade as a one-time in-app purchase through the billing library, shown as a
 * full-screen dialog. Once the view exists, a billing connection starts. Its setup callback loads
 * the product's price and the user's owned purchases, and each purchase found is routed by state
 * to one of three outcomes: the buy layout, the pending layout, or a dismissal that asks for a
 * restart. The buy button launches the billing flow, whose result arrives in onPurchasesUpdated.
 * Results that arrive while the fragment is detached are kept in lastResponseCode and
 * pendingPurchase and replayed in onResume, and the restart prompt itself is raised from
 * onDestroyView after dismissal.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import app.util.LogUtils;
import app.util.ThemeUtils;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;

/**
 * The fragment registers itself as the connection, acknowledgement and purchase-update listener,
 * so all three billing callbacks land on this instance and share its fields.
 */
public class GoProDialog extends DialogFragment implements BillingClientStateListener, AcknowledgePurchaseResponseListener, PurchasesUpdatedListener {
    private FirebaseAnalytics analytics;
    private final String TAG = GoProDialog.class.getSimpleName() + "Logs";
    /**
     * Captured in onCreateView only when the host is MainActivity; -1 means nothing was captured
     * and onDestroyView leaves the status bar alone.
     */
    int savedStatusBarColor = -1;
    /* For building and managing in-app purchases */
    private BillingClient billingClient;

    /**
     * Filled with the product's formatted one-time price once the details query returns.
     */
    private TextView priceText;

    /**
     * Shown in place of buyLayout while a purchase is pending; every toggle in this class sets one
     * of the two visible and the other gone.
     */
    ConstraintLayout pendingLayout;

    /* Layout holding the buy button, shown when no purchase is pending */
    ConstraintLayout buyLayout;

    /* Button on click of which purchase flow is initiated */
    Button buyButton;

    /* Purchase received while the dialog wasn't attached; handled again in onResume */
    Purchase pendingPurchase;

    /**
     * Set just before dismiss() so onDestroyView knows to show the restart prompt; reset to false
     * in onCreateView.
     */
    boolean showRestartWarning;

    /**
     * Billing response code from an update received while detached; onResume acts on 0, 1 and 7
     * and then puts back the -133 sentinel, which matches none of those.
     */
    int lastResponseCode;

    /**
     * Reconnect attempts since the last resume; capped at three in onBillingServiceDisconnected
     * and cleared in onResume.
     */
    int retryCount;

    /**
     * Stays null until the details query returns the pro product, and launchBillingFlow refuses to
     * run while it is null.
     */
    ProductDetails productDetails; //product details which are fetched and shown in cost

    /**
     * Must be built before the connection finishes, because queryProductDetails sends exactly this
     * object.
     */
    QueryProductDetailsParams productParams;

    /**
     * Routes a purchase by state: 1 is purchased, 2 is pending, and anything else falls back to
     * the buy layout. A purchased item is acknowledged first if needed. Then the purchase is
     * parked for onResume when there is no context; otherwise the dialog closes with a restart
     * request unless pro mode is already on.
     */
    private void handlePurchase(Purchase purchase) {
        LogUtils.logInfo(TAG, purchase.toString());
        if (purchase.getPurchaseState() == 1) {
            LogUtils.logInfo(TAG, "Successful purchase found.");
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {

                LogUtils.logInfo(TAG, "Purchase successful but not yet acknowledged.");
                if(analytics != null) {
                    analytics.setUserProperty("purchase_state", "Purchased but not acknowledged");
                }
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Asynchronous: the outcome only reaches analytics through
                // onAcknowledgePurchaseResponse and does not hold back the restart step below.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
            else {
                if(analytics != null) {
                    analytics.setUserProperty("purchase_state", "Purchased & acknowledged");
                }
            }
            //All good. Do post purchase things here.
            if (getContext() == null) { //Post purchase do later
                pendingPurchase = purchase;
            } else if (!ThemeUtils.isProModeEnabled(getContext())) { //Otherwise, only restart if pro mode isn't enabled
                // Pro mode is switched on only when the user confirms the restart prompt, so until
                // then each purchased result found with a context ends up here.
                dismissWithRestartRequired();
            }

        } else if (purchase.getPurchaseState() == 2) { //Handle pending purchases
            LogUtils.logInfo(TAG, "There is a pending purchase..");
            if (getActivity() != null) {
                // View changes go through runOnUiThread so they run on the main thread, whatever
                // thread the callback came from.
                getActivity().runOnUiThread(this::showPendingLayout);
            }
            if(analytics != null) {
                analytics.logEvent("showed_pending_dialog", null);
                analytics.setUserProperty("purchase_state", "Pending");
            }

        } else { //Unknown purchase state
            if(analytics != null) {
                analytics.setUserProperty("purchase_state", "Purchase in unidentified state");
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(this::showBuyLayout);
            }
        }
    }

    /**
     * Click Listener for the buy button for the in-app purchase.
     * @param view {@link View} that has been clicked.
     */
    private void onBuyClicked(View view) {
        analytics.logEvent("pro_buy_bt_click", null);
        launchBillingFlow();
    }

    private void setPriceText(String formattedPrice) {

        priceText.setText(formattedPrice);
    }

    /**
     * Response code 0 means OK; results are dropped when the view or activity is gone. Only the
     * entry whose id matches the pro product is kept. For example, a list holding that one product
     * posts its price to priceText and stores its details for launchBillingFlow.
     */
    private void onProductDetailsResponse(BillingResult billingResult,
                                          List productDetailsList) {
        // Process the result.
        if (billingResult.getResponseCode() == 0 &&
                getView() != null && getActivity() != null) {
            for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
                String productId = productDetails.getProductId();
                // One-time offer details apply because the product is queried with type inapp.
                String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                if ("example.app.pro".equals(productId)) {
                    getActivity().runOnUiThread(() -> setPriceText(price));
                    this.productDetails = productDetails;
                }
            }
        }
    }

    /**
     * Called from onBillingSetupFinished, so the client has finished connecting when the query is
     * sent.
     */
    private void queryProductDetails() {
        billingClient.queryProductDetailsAsync(productParams,
                (billingResult, productDetailsList) -> {
                    onProductDetailsResponse(billingResult, productDetailsList);
                }
        );
    }

    /**
     * Queries the in-app purchases owned by the user.
     */
    public void queryPurchases() {
        // Lists the user's owned one-time purchases; onPurchasesQueried uses the result to pick
        // the initial layout.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                (billingResult, purchases) -> {
                    onPurchasesQueried(billingResult, purchases);
                }
        );
    }


    /**
     * A non-empty list sends every purchase through handlePurchase. An empty list shows the buy
     * layout, but only while the view exists, since both layouts belong to it.
     */
    private void onPurchasesQueried(BillingResult billingResult,
                                    List purchases) {
        if (purchases.size() > 0) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                handlePurchase(purchase);
            }
        } else {
            //No purchase found, show the buy layout
            if(getActivity() != null && getView() != null) {
                getActivity().runOnUiThread(this::showBuyLayoutOnly);
            }
        }
    }

    private void showBuyLayoutOnly() {
        pendingLayout.setVisibility(View.GONE);
        buyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The info dialog is opened as well each time the pending state is shown.
     */
    private void showPendingLayout() {
        pendingLayout.setVisibility(View.VISIBLE);
        buyLayout.setVisibility(View.GONE);
        ThemeUtils.showInfoDialog(getActivity());
    }

    private void showBuyLayout() {
        pendingLayout.setVisibility(View.GONE);
        buyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Start the billing flow for the pro upgrade.
     */
    private void launchBillingFlow() {
        // A tap right after opening typically hits this guard, since productDetails is filled
        // asynchronously.
        if (!billingClient.isReady() || productDetails == null) { //Check billing client is ready and product details are loaded
            Toast.makeText(getActivity(), "Still loading details...please try again later.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // We can proceed with getting a purchase.

        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build());

        // The flow carries a single product: the list above wraps only the pro product's details.
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

        // Launch purchase flow
        billingClient.launchBillingFlow(getActivity(), billingFlowParams);
    }

    /**
     * The flag has to be set before dismiss(), because it is read in onDestroyView, which the
     * dismissal leads to.
     */
    private void dismissWithRestartRequired() {
        showRestartWarning = true;
        dismiss();
    }


    /**
     * Receives the billing flow's outcome. When detached, it only records the code and, on 0, the
     * first purchase, for onResume to replay. When attached: 0 handles the first purchase; 7
     * (already owned) asks for a restart unless pro mode is on; 1 (canceled) and 6 (error) show a
     * toast and restore the buy layout. Other codes change nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                  List purchases) {
        LogUtils.logInfo(TAG, "in onPurchaseUpdated");
        if (getActivity() == null || getContext() == null) { //Not attached: keep the result for onResume
            LogUtils.logInfo(TAG, "onResume purchase updates" + billingResult.getResponseCode());
            lastResponseCode = billingResult.getResponseCode();
            if (billingResult.getResponseCode() == 0 && purchases != null) { //OK
                // Only the first purchase is kept, matching the single product the flow launches.
                pendingPurchase = (Purchase) purchases.get(0);
            }
            return;
        }
        LogUtils.logInfo(TAG, "normal purchase updates" + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == 0 && purchases != null) { //OK
            handlePurchase((Purchase) purchases.get(0));
        } else if (billingResult.getResponseCode() == 7) { //Item already owned
            if (!ThemeUtils.isProModeEnabled(getContext())) {
                dismissWithRestartRequired();
            }
        } else if (billingResult.getResponseCode() == 1) { //User canceled
            getActivity().runOnUiThread(this::showPurchaseCancelledToast);

        } else if (billingResult.getResponseCode() == 6) { //Error
            getActivity().runOnUiThread(this::showTransactionFailedToast);

        }


    }

    private void showTransactionFailedToast() {
        Toast.makeText(getContext(), "Transaction Failed", Toast.LENGTH_LONG).show();
        if(getView() != null) {
            pendingLayout.setVisibility(View.GONE);
            buyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pending layout goes off and buy layout comes back
     */
    private void showPurchaseCancelledToast() {
        Toast.makeText(getContext(), getString(R.string.s23_7), Toast.LENGTH_LONG).show();
        if(getView() != null) {
            pendingLayout.setVisibility(View.GONE);
            buyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Done acknowledging purchase. Logs whether it succeeded.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // trigger_location tags this screen in the purchase_ack event; success is 1 for response
        // code 0 and 0 for anything else.
        Bundle bundle = new Bundle();
        bundle.putString("trigger_location", "GoPro Fragment");

        if (billingResult.getResponseCode() == 0) { //OK
            LogUtils.logInfo(TAG, "Purchase successful acknowledged.");
            bundle.putLong("success", 1);

        } else {
            LogUtils.logInfo(TAG, "Some error acknowledging purchase.");
            bundle.putLong("success", 0);

        }

        if(analytics != null) {
            analytics.logEvent("purchase_ack", bundle);
        }

    }

    /**
     * Starts both queries: the details fill the price and enable buying, and the purchases pick
     * the initial layout.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        queryProductDetails();
        queryPurchases();
    }

    /**
     * Connection lost: reconnect, at most three times until the next resume.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // The cap stops repeated reconnects. For example, after three losses no further attempt is
        // made until onResume sets the counter back to 0.
        if (retryCount < 3) {
            billingClient.startConnection(this);
            retryCount++;
        }
    }

    /**
     * Only the first owned purchase is used, and it goes through the same handlePurchase path as a
     * fresh purchase. An empty result or a missing context shows the no-purchase toast instead,
     * provided an activity remains.
     */
    private void onRestoreResult(BillingResult billingResult, List purchases) {
        if(purchases.size() > 0 && getContext() != null) {
            Purchase purchase = (Purchase) purchases.get(0);
            getActivity().runOnUiThread(() -> handlePurchaseOnUi(purchase));
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(this::showNoPurchaseToast);
        }

    }

    private void showNoPurchaseToast() {
        Toast.makeText(getContext(), getString(R.string.s7_7), Toast.LENGTH_LONG).show();
    }

    private void handlePurchaseOnUi(Purchase purchase) {
        handlePurchase(purchase);
    }

    /**
     * Re-queries owned purchases on demand rather than reusing what was found at setup.
     */
    private void onRestoreClicked(View view) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                (billingResult, purchases) -> {
                    onRestoreResult(billingResult, purchases);
                }
        );
    }

    /**
     * Runs before onViewCreated, so the state reset here is in place before billing starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Log screen view
        if(getContext() != null) {
            analytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "GoProDialog");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }

        View rootView = inflater.inflate(R.layout.gopro_layout, container, false);
        // A fragment can create its view more than once, so per-view state is reset here; -133 is
        // the sentinel that onResume ignores.
        pendingPurchase = null;
        showRestartWarning = false;
        lastResponseCode = -133;
        retryCount = 0;
        Toolbar toolbar = rootView.findViewById(R.id.gopro_toolbar);
        toolbar.setTitle(getString(R.string.s4_9));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        //Change status bar color if in main activity
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            // Saved so onDestroyView can put it back; other hosts keep -1 and their status bar is
            // never touched.
            savedStatusBarColor = getActivity().getWindow().getStatusBarColor();
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the color saved in onCreateView.
        if (getActivity() != null && savedStatusBarColor != -1) {
            getActivity().getWindow().setStatusBarColor(savedStatusBarColor);
        }
        // The activity is held in a local so the button callback can still reach it once this
        // fragment is gone. The prompt cannot be cancelled, so the user has to confirm the
        // restart.
        if (showRestartWarning) {
            if (getActivity() != null && getContext() != null) {
                Activity activity = getActivity();
                new MaterialAlertDialogBuilder(getContext()).setCancelable(false)
                        .setTitle(getString(R.string.s23_1))
                        .setMessage(getString(R.string.s23_2))
                        .setPositiveButton(R.string.s23_3,
                                (dialog, which) -> onRestartConfirmed(activity, dialog, which)).show();
            } else { //Just show Toast...no alternative
                Toast.makeText(getContext(), "Please restart the app!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pro mode is turned on only here, and recreate then rebuilds the activity with the flag
     * already set.
     */
    private void onRestartConfirmed(Activity activity, DialogInterface dialog, int which) {
        ThemeUtils.setProMode(activity, true);
        activity.recreate();
    }

    /**
     * Replays an update that arrived while detached, handling each code once and then resetting it
     * to the sentinel. For example, code 0 with a stored purchase runs handlePurchase here, and
     * code 1 brings back the buy layout.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each resume grants a fresh set of three reconnect attempts.
        retryCount = 0;
        LogUtils.logInfo(TAG, "onResumeCalled with response code:" + lastResponseCode);
        if (lastResponseCode == 0 && pendingPurchase != null) { //OK
            lastResponseCode = -133;
            handlePurchase(pendingPurchase);
        } else if (lastResponseCode == 1) { //User canceled
            lastResponseCode = -133;
            //Hide pending layout and enable go pro button
            pendingLayout.setVisibility(View.GONE);
            buyLayout.setVisibility(View.VISIBLE);
        } else if (lastResponseCode == 7) { //Item already owned
            lastResponseCode = -133;
            //Ask for a restart if pro mode isn't enabled yet
            if (getContext() != null && !ThemeUtils.isProModeEnabled(getContext())) {
                dismissWithRestartRequired();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buyButton = (Button) view.findViewById(R.id.gopro_buy_bt);
        priceText = (TextView) view.findViewById(R.id.gopro_price);
        buyButton.setOnClickListener(this::onBuyClicked);
        buyLayout = (ConstraintLayout) view.findViewById(R.id.gp_buy_layout);
        pendingLayout = (ConstraintLayout) view.findViewById(R.id.gp_pending_layout);
        ImageButton infoBt = (ImageButton) view.findViewById(R.id.pending_info_bt);
        infoBt.setOnClickListener(this::onPendingInfoClicked);
        ImageButton closeBt = (ImageButton) view.findViewById(R.id.gp_dismiss);
        closeBt.setOnClickListener(this::onDismissClicked);
        Button restoreBt = (Button) view.findViewById(R.id.gopro_restore);
        // Built before startConnection because onBillingSetupFinished queries with it; the product
        // id must match the one checked in onProductDetailsResponse.
        productParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("example.app.pro")
                                        .setProductType("inapp")
                                        .build()))
                        .build();
        restoreBt.setOnClickListener(this::onRestoreClicked);
        // enablePendingPurchases lets state-2 purchases be reported, and handlePurchase shows
        // those with the pending layout.
        if (getActivity() != null) {

            //Billing init
            billingClient = BillingClient.newBuilder(getActivity())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            //Get GooglePlay connection
            billingClient.startConnection(this);
        }
        if (getActivity() != null) {

            //Billing init
            billingClient = BillingClient.newBuilder(getActivity())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            //Get GooglePlay connection
            billingClient.startConnection(this);
        }
        if (getActivity() != null) {

            //Billing init
            billingClient = BillingClient.newBuilder(getActivity())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            //Get GooglePlay connection
            billingClient.startConnection(this);
        }
    }

    private void onPendingInfoClicked(View view) {
        ThemeUtils.showInfoDialog(getActivity());
    }

    private void onDismissClicked(View view) {
        dismiss();
    }
}
