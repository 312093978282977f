/*
 * Shows the pro upgrade screen and handles its in-app purchase through the Play Billing library.
 * onViewCreated wires up the buy and restore controls and starts the billing connection. Once
 * setup reports OK, queryPurchase fetches the product's details and writes its price into
 * mPriceTextView. The buy button launches the billing flow, whose outcome comes back to
 * onPurchasesUpdated. A completed, already-owned or restored purchase sets the pro flag and dark
 * theme through ProUtil, then recreates the activity so the new theme takes effect.
 */
package yash.naplarmuno.Foundation;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import yash.naplarmuno.R;
import yash.naplarmuno.Utils.ProUtil;

/**
 * The fragment registers itself as the billing client's purchase listener in onViewCreated.
 */
public class GoProFragment extends DialogFragment implements PurchasesUpdatedListener {

    final String TAG = GoProFragment.class.getSimpleName();

    TextView mPriceTextView;

    Context mContext;
    /**
     * Created in onViewCreated, and every billing call here goes through it. The buy and restore
     * handlers therefore rely on onViewCreated having built it.
     */
    private BillingClient mBillingClient;

    public GoProFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.gopro_layout, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.gopro_toolbar);
        // The title and its color are set only on Android 5.0 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setTitle("Naplarm Pro");
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        }
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // The close icon arrives as android.R.id.home, and onOptionsItemSelected dismisses the
            // dialog in response.
            ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Opens the purchase screen for the single in-app product this fragment sells. The result is
     * not returned here; it is delivered to onPurchasesUpdated.
     */
    private void launchBillFlow() {
        BillingFlowParams mParams = BillingFlowParams.newBuilder()
                .setSku("yash.naplarm.pro")
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.launchBillingFlow(getActivity(), mParams);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button buyButton = (Button) view.findViewById(R.id.gopro_buy_bt);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBillFlow();
            }
        });

        // Because the listener is this fragment, purchase results from launchBillFlow reach
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                // The price is fetched only after a successful setup. On any other code, the price
                // view keeps its layout text.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    queryPurchase();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        // Restore reads the purchases the billing client already knows for the signed-in account,
        // instead of starting a new purchase flow.
        TextView mRestoreTextView = (TextView) view.findViewById(R.id.gopro_restore);
        mRestoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // Only the first purchase is compared with the pro product id. If the list is
                // non-empty but its first entry is another product, no message appears and nothing
                // changes.
                if (result.getPurchasesList().size() > 0) {
                    if (result.getPurchasesList().get(0).getSku().equals("yash.naplarm.pro")) {
                        Toast.makeText(getContext(), "Welcome Back! Enjoy using Naplarm Pro.", Toast.LENGTH_LONG).show();
                        ProUtil.enablePro(getContext(), true);
                        ProUtil.changeToDarkTheme(getContext(), true);
                        // Recreating the activity applies the dark theme that was just switched
                        // on.
                        getActivity().recreate();
                    }
                } else {
                    Toast.makeText(getContext(), "No purchase linked with current Play Store account. ", Toast.LENGTH_LONG).show();
                }
            }
        });

        mPriceTextView = (TextView) view.findViewById(R.id.gopro_price);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            dismiss();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks asynchronously for the pro product's details. The callback fills mPriceTextView with
     * the store's formatted price string.
     */
    private void queryPurchase() {
        List<String> skuList = new ArrayList<>();
        skuList.add("yash.naplarm.pro");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        // A non-OK code or a null list leaves the price unchanged. Any entry whose
                        // id is not the pro product is skipped.
                        if (responseCode == BillingClient.BillingResponse.OK
                                && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                if ("yash.naplarm.pro".equals(sku)) {
                                    mPriceTextView.setText(price);
                                }
                            }
                        }

                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // OK and ITEM_ALREADY_OWNED unlock pro in the same way. A cancelled flow and any other
        // code are only logged, so nothing changes for the user.
        if (responseCode == BillingClient.BillingResponse.OK) {
            Toast.makeText(getContext(), "Thank you for purchasing Naplarm Pro!", Toast.LENGTH_LONG).show();
            ProUtil.enablePro(getContext(), true);
            ProUtil.changeToDarkTheme(getContext(), true);
            getActivity().recreate();
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow");
        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            Toast.makeText(getContext(), "You already own Naplarm Pro! Enjoy Napping!", Toast.LENGTH_LONG).show();
            ProUtil.enablePro(getContext(), true);
            ProUtil.changeToDarkTheme(getContext(), true);
            getActivity().recreate();
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }
    }

}
