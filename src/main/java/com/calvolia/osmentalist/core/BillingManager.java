/*
 * Wraps the Play Billing client for one-time in-app products. It connects on construction,
 * launches purchase flows, and sends every purchase through handlePurchase(), whether it was just
 * bought or found by restorePurchases(). A completed purchase for a logged-in user is posted to
 * the server's /transaction endpoint on a worker thread, with up to three attempts and backoff
 * between them. Only when the server reports status "succeeded" is the feature granted, the user
 * saved and synced, and the purchase acknowledged. Unacknowledged purchases stay owned, and
 * restorePurchases() runs on every successful connection, so they are picked up again. Outcomes
 * reach the caller through BillingListener, mostly posted to the UI thread.
 */
package com.calvolia.osmentalist.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calvolia.osmentalist.OsMentalist;
import com.calvolia.osmentalist.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class BillingManager {

  private static final String  TAG       = "GCSDEBUG";
  /**
   * Total attempts, counting the first: postPurchaseToServer starts at attempt 1 and retryOrFail
   * gives up once attempt reaches 3, so there are at most two retries.
   */
  private static final int     MAX_SERVER_RETRIES = 3;
  /**
   * Delay before the first retry; retryOrFail doubles it for each later one.
   */
  private static final long    RETRY_BASE_DELAY_MS = 2000;

  /**
   * Callbacks for the owning screen; onPurchasePending has a default that only logs, so
   * implementers need not override it.
   */
  public interface BillingListener {
    void onBillingReady();
    void onPurchaseSuccess(String skuId);
    void onPurchaseFailed(String error);
    default void onPurchasePending(String skuId) {
      Log.d(TAG, "Purchase pending for " + skuId + " (default no-op)");
    }
  }

  public interface PricesCallback {
    void onPrices(Map<String, String> prices);
  }

  private final Activity           activity;
  private final BillingListener    listener;
  /**
   * Built in the constructor before initBilling() runs, because the client builder takes it when
   * the client is created.
   */
  private final PurchasesUpdatedListener purchasesUpdatedListener;

  /**
   * Assigned in initBilling(); isReady() and destroy() check it for null, the other methods use it
   * directly.
   */
  private BillingClient billingClient;

  /**
   * Construction starts connecting at once; onBillingReady fires later and asynchronously, and
   * purchase() or queryPrices() called before then see a client that is not ready.
   */
  public BillingManager(Activity activity, BillingListener listener) {
    this.activity = activity;
    this.listener = listener;
    this.purchasesUpdatedListener = buildPurchasesUpdatedListener();
    initBilling();
  }

  private void initBilling() {
    // Pending one-time purchases are enabled, so purchases may arrive in PENDING state;
    // handlePurchase() reports those without granting anything.
    billingClient = BillingClient.newBuilder(activity)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build())
        .build();

    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          Log.d(TAG, "Billing connected");
          activity.runOnUiThread(listener::onBillingReady);
          // Every successful connection, including a reconnect after a disconnect, runs
          // restorePurchases() again, so any purchase left unacknowledged is retried.
          restorePurchases();
        } else {
          activity.runOnUiThread(() ->
            listener.onPurchaseFailed("Billing setup failed: " +
              billingCodeToString(result.getResponseCode())));
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        Log.w(TAG, "Billing disconnected - retrying");
        // Reconnects with this same listener, so a successful reconnect again calls onBillingReady
        // and restores purchases.
        billingClient.startConnection(this);
      }
    });
  }

  public boolean isReady() {
    return billingClient != null && billingClient.isReady();
  }

  // ─── Purchase flow ──────────────────────────────────────────────────────────

  public void purchase(String productId) {
    // Not-ready is reported synchronously on the caller's thread, while the failures below are
    // posted to the UI thread.
    if (!billingClient.isReady()) {
      listener.onPurchaseFailed("Billing not ready");
      return;
    }

    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    productList.add(
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build());

    QueryProductDetailsParams queryParams =
        QueryProductDetailsParams.newBuilder().setProductList(productList).build();

    // Product details are fetched first because the flow parameters take a ProductDetails object,
    // not just the ID.
    billingClient.queryProductDetailsAsync(queryParams, (billingResult, productDetailsResult) -> {
      List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
      if (billingResult.getResponseCode()  == BillingClient.BillingResponseCode.OK
          && productDetailsList != null && !productDetailsList.isEmpty()) {

        // Only one product was requested, so the first entry is the one to buy.
        ProductDetails pd = productDetailsList.get(0);
        List<BillingFlowParams.ProductDetailsParams> pdpList = new ArrayList<>();
        pdpList.add(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pd)
                .build());

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(pdpList)
            .build();

        // launchBillingFlow needs the activity and runs on the UI thread; the outcome arrives
        // later in purchasesUpdatedListener, not here.
        activity.runOnUiThread(() -> billingClient.launchBillingFlow(activity, flowParams));

      } else {
        // A null or empty list is reported as not found even when the code was OK; otherwise the
        // code is named, e.g. a BILLING_UNAVAILABLE response gives "Billing error:
        // BILLING_UNAVAILABLE".
        String msg = (productDetailsList == null || productDetailsList.isEmpty())
            ? "Product not found"
            : "Billing error: " + billingCodeToString(billingResult.getResponseCode());
        Log.e(TAG, msg);
        activity.runOnUiThread(() -> listener.onPurchaseFailed(msg));
      }
    });
  }

  // ─── Purchases updated ──────────────────────────────────────────────────────

  private PurchasesUpdatedListener buildPurchasesUpdatedListener() {
    // Receives the outcome of every purchase flow; the listener calls in this switch are made
    // directly, without runOnUiThread.
    return (billingResult, purchases) -> {
      switch (billingResult.getResponseCode()) {
        case BillingClient.BillingResponseCode.OK:
          // An OK result with no purchase list falls through to the generic unknown-error message.
          if (purchases != null) {
            for (Purchase purchase : purchases) {
              handlePurchase(purchase, billingResult);
            }
            break;
          }
          listener.onPurchaseFailed("Unknown billing error: " + billingResult.getResponseCode());
          break;
        case BillingClient.BillingResponseCode.USER_CANCELED:
          listener.onPurchaseFailed("User canceled");
          break;
        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
          // Already owned means an earlier purchase exists; restoring runs it through
          // handlePurchase(), which verifies it again unless it is acknowledged and the user
          // already has the feature.
          restorePurchases();
          break;
        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
          listener.onPurchaseFailed("Service unavailable. Check network");
          break;
        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
          listener.onPurchaseFailed("Billing unavailable on this device");
          break;
        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
          listener.onPurchaseFailed("Item unavailable in Play Store");
          break;
        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
          listener.onPurchaseFailed("Developer error: invalid product ID or setup");
          break;
        case BillingClient.BillingResponseCode.ERROR:
          listener.onPurchaseFailed("Generic billing error");
          break;
        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
          listener.onPurchaseFailed("Item not owned, cannot acknowledge");
          break;
        default:
          listener.onPurchaseFailed("Unknown billing error: " + billingResult.getResponseCode());
          break;
      }
    };
  }

  /**
   * Shared by new purchases and restores: decides whether a purchase is reported as pending,
   * ignored, or sent for server verification.
   */
  private void handlePurchase(Purchase purchase, BillingResult result) {

    // Pending purchases are only reported to the listener
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
      // Falls back to "unknown" when the purchase lists no product, since only the ID is needed
      // for the callback.
      String pendingSkuId = purchase.getProducts().isEmpty() ? "unknown" : purchase.getProducts().get(0);
      Log.w(TAG, "Purchase PENDING: " + pendingSkuId + " | OrderId: " + purchase.getOrderId());
      activity.runOnUiThread(() -> listener.onPurchasePending(pendingSkuId));
      return; // không acknowledge, không post server
    }

    // Only handle PURCHASED state from here
    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
      // Any other state is dropped without notifying the listener.
      Log.w(TAG, "Purchase not in PURCHASED state: " + purchase.getPurchaseState());
      return;
    }

    // Only the first product ID is used, so a purchase with several products is handled as that
    // one product.
    String productId = purchase.getProducts().get(0);
    String token = purchase.getPurchaseToken();

    // Don't process purchases if nobody is logged in. Leave the purchase
    // unacknowledged so it remains in Google's queue; we'll pick it up the
    // next time restorePurchases() runs.
    User user = OsMentalist.getInstance().getSavedUser();
    if (user == null) {
      Log.w(TAG, "Purchase " + productId + " found but nobody is logged in - skipped");
      return;
    }

    // Skip if already acknowledged AND user already has this feature -> already fully processed
    if (purchase.isAcknowledged() && user.hasFeature(productId)) {
      // An acknowledged purchase whose feature this user lacks is not skipped: it is verified
      // again so the feature can be granted, and onServerVerified then skips the acknowledgement.
      Log.d(TAG, "Purchase already processed: " + productId);
      return;
    }

    Log.d(TAG, "Handling purchase - SKU: " + productId + " | OrderId: " + purchase.getOrderId());
    // (!) Acknowledge only after the server confirms. If the server fails,
    //     the purchase stays unacknowledged in Google Play and is handled
    //     again by the next restorePurchases().
    postPurchaseToServer(purchase, result, productId, token, user, 1);
  }

  /**
   * Sends the purchase to the server for verification.
   * A missing/unsuccessful response or an exception is retried with
   * exponential backoff; a rejected status is reported as a failure.
   * The purchase is only acknowledged once the server confirms it.
   */
  private void postPurchaseToServer(Purchase purchase, BillingResult result,
                                     String productId, String token,
                                     User user, int attempt) {
    // Each attempt runs on a new plain thread so the network call stays off the UI thread; a retry
    // returns through the main looper and starts another thread.
    new Thread(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("trnId",        purchase.getOrderId());
        body.put("token",        token);
        body.put("productId",    productId);
        // The email is lowercased before sending; a null email throws here and counts as a failed
        // attempt like any other exception.
        body.put("userId",       user.getEmail().toLowerCase());
        body.put("productLine",  OsMentalist.getInstance().getProductLine());
        // Sent as an ISO-8601 UTC string, while the metadata copy keeps the raw epoch millis.
        body.put("timestamp",    epochToIso8601(purchase.getPurchaseTime()));
        // The full purchase record is embedded as a JSON string, not as a nested object.
        body.put("metadata",     buildPurchaseJson(purchase, result).toString());

        JSONObject response = AuthManager.sendHttpRequest(
            OsMentalist.getInstance().getConfigData().getServerBaseUrl() + "/transaction",
            "POST",
            body);

        Log.d(TAG, "Transaction response (attempt " + attempt + "): " + response);

        // Three outcomes: success with data.status "succeeded" grants the feature; success with
        // any other status (no data gives an empty status) fails without retry; a null response or
        // success false is retried.
        if (response != null && response.optBoolean("success")) {
          JSONObject data = response.optJSONObject("data");
          String status = data != null ? data.optString("status") : "";
          if ("succeeded".equalsIgnoreCase(status)) {
            Log.d(TAG, "Server confirmed purchase for SKU: " + productId);
            onServerVerified(purchase, token, user, productId);
          } else {
            Log.e(TAG, "Server rejected purchase verification. status=" + status);
            // A rejection is final: no retry is made and the purchase is not acknowledged.
            activity.runOnUiThread(() ->
                listener.onPurchaseFailed("Purchase could not be verified: " + status));
          }
        } else {
          Log.e(TAG, "Server response null or unsuccessful (attempt " + attempt + ").");
          retryOrFail(purchase, result, productId, token, user, attempt, "Invalid server response");
        }

      } catch (Exception e) {
        // Any exception, from building the body or from the request, counts as a failed attempt.
        Log.e(TAG, "Transaction exception (attempt " + attempt + ")", e);
        retryOrFail(purchase, result, productId, token, user, attempt,
                    "Exception: " + e.getMessage());
      }
    }).start();
  }

  /** Nếu còn lượt retry thì chờ backoff rồi thử lại, hết lượt thì báo fail. */
  private void retryOrFail(Purchase purchase, BillingResult result,
                            String productId, String token,
                            User user, int attempt, String errorMessage) {
    // attempt is the number just made, so with the maximum at 3 the call after the third failure
    // gives up.
    if (attempt >= MAX_SERVER_RETRIES) {
      // Out of retries: the purchase stays unacknowledged and is handled
      // again by restorePurchases() on the next start
      Log.e(TAG, "Giving up after " + attempt + " attempts. Last error: " + errorMessage);
      activity.runOnUiThread(() ->
          listener.onPurchaseFailed("Could not confirm purchase after " + attempt
              + " attempts: " + errorMessage
              + ". Google still shows this as owned - it will be retried"
              + " automatically next time the app opens."));
      return;
    }

    // Exponential backoff: 2s, then 4s
    long delay = RETRY_BASE_DELAY_MS * (1L << (attempt - 1));
    // Worked: attempt 1 fails, delay = 2000 * (1 << 0) = 2000 ms and attempt 2 runs; it fails,
    // delay = 2000 * (1 << 1) = 4000 ms and attempt 3 runs; a third failure stops at the check
    // above.
    Log.w(TAG, "Retrying server post in " + delay + "ms (next attempt " + (attempt + 1) + ")");

    // The delay is scheduled on the main looper, and when it fires postPurchaseToServer starts a
    // fresh worker thread.
    new Handler(activity.getMainLooper()).postDelayed(
        () -> postPurchaseToServer(purchase, result, productId, token, user, attempt + 1),
        delay);
  }

  /**
   * Called once the server has confirmed the purchase: grants the feature,
   * saves the user, then acknowledges the purchase with Google Play.
   * Success is reported after the acknowledgement callback; a failed
   * acknowledgement is handled again by the next restorePurchases().
   */
  private void onServerVerified(Purchase purchase, String token,
                                 User user, String productId) {
    // Runs on the worker thread of postPurchaseToServer; the feature is granted and saved before
    // acknowledgement, so the user keeps it even if acknowledgement fails.
    user.grantFeature(productId);
    OsMentalist.getInstance().saveLocalUser(user);
    // Sync the updated user back to the server
    AuthManager.getInstance(activity.getApplicationContext()).updateUser(user, null);

    // An already acknowledged purchase, verified again to grant a missing feature, goes straight
    // to success.
    if (!purchase.isAcknowledged()) {
      AcknowledgePurchaseParams acknowledgeParams =
          AcknowledgePurchaseParams.newBuilder()
              .setPurchaseToken(token)
              .build();
      // acknowledgePurchase is started from the UI thread; its callback posts success to the UI
      // thread again.
      activity.runOnUiThread(() ->
      billingClient.acknowledgePurchase(acknowledgeParams, ackResult -> {
        int ackCode = ackResult.getResponseCode();
        Log.d(TAG, "Acknowledgement result: " + billingCodeToString(ackCode));
        if (ackCode != BillingClient.BillingResponseCode.OK) {
          // The feature is already granted, so this does not fail the purchase.
          Log.e(TAG, "Acknowledgement failed, will retry on next start");
        }
        // Success is reported whether or not the acknowledgement returned OK.
        activity.runOnUiThread(() -> listener.onPurchaseSuccess(productId));
      }) );
      return;
    }

    activity.runOnUiThread(() -> listener.onPurchaseSuccess(productId));
  }

  // ─── Query product prices ───────────────────────────────────────────────────

  public void queryPrices(List<String> productIds, PricesCallback callback) {
    // Always answers through the callback on the UI thread; an empty map means no IDs were given,
    // billing was not ready, or nothing came back.
    Map<String, String> results = new HashMap<>();

    if (productIds == null || productIds.isEmpty() || !billingClient.isReady()) {
      activity.runOnUiThread(() -> callback.onPrices(results));
      return;
    }

    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    for (String id : productIds) {
      productList.add(
          QueryProductDetailsParams.Product.newBuilder()
              .setProductId(id)
              .setProductType(BillingClient.ProductType.INAPP)
              .build());
    }

    QueryProductDetailsParams params =
        QueryProductDetailsParams.newBuilder().setProductList(productList).build();

    billingClient.queryProductDetailsAsync(params, (result, productDetailsResult) -> {
      List<ProductDetails> detailsList = productDetailsResult.getProductDetailsList();
      // The response code is not consulted, only the returned list; products missing from it or
      // without a one-time offer get no entry.
      if (detailsList != null) {
        for (ProductDetails pd : detailsList) {
          ProductDetails.OneTimePurchaseOfferDetails offerDetails =
              pd.getOneTimePurchaseOfferDetails();
          if (offerDetails != null) {
            // Keyed by product ID, with the store's localized, formatted price string.
            results.put(pd.getProductId(), offerDetails.getFormattedPrice());
          }
        }
      }
      activity.runOnUiThread(() -> callback.onPrices(results));
    });
  }

  // ─── Restore purchases ──────────────────────────────────────────────────────

  /**
   * Queries owned in-app purchases and runs each one through handlePurchase().
   */
  public void restorePurchases() {
    billingClient.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
        (result, purchases) -> {
          // Only in-app purchases are queried; a non-OK code or an empty list is only logged.
          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
              && purchases != null && !purchases.isEmpty()) {
            Log.d(TAG, "Restoring " + purchases.size() + " purchase(s).");
            for (Purchase purchase : purchases) {
              // Each owned purchase passes the same checks as a new one, so acknowledged ones the
              // user already has are skipped and the rest are verified again.
              handlePurchase(purchase, result);
            }
          } else {
            Log.d(TAG, "No purchases to restore.");
          }
        });
  }

  // ─── Cleanup ─────────────────────────────────────────────────────────────────

  public void destroy() {
    // A client that was never built is ignored.
    if (billingClient != null) billingClient.endConnection();
  }

  // ─── Transaction payload ─────────────────────────────────────────────────────

  public static String epochToIso8601(long epochMillis) {
    // A new formatter per call because SimpleDateFormat is not thread-safe and this runs on worker
    // threads; example: 0 gives "1970-01-01T00:00:00.000Z".
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    // The trailing Z is a literal in the pattern, so the zone is forced to UTC to make it true.
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(new Date(epochMillis));
  }


  public JSONObject buildPurchaseJson(Purchase purchase, BillingResult result) {
    JSONObject json = new JSONObject();
    // A JSONException stops filling at that field, and the partly built object is still returned.
    try {
      json.put("platform", "google_play");
      json.put("productId", purchase.getProducts().get(0));
      json.put("orderId", purchase.getOrderId());
      json.put("purchaseToken", purchase.getPurchaseToken());
      // Any state other than PURCHASED, including unspecified, is labeled "PENDING".
      json.put("purchaseState", 
              purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED 
              ? "PURCHASED" 
              : "PENDING");
      json.put("purchaseTime",purchase.getPurchaseTime()); 
      json.put("acknowledged", purchase.isAcknowledged());
      json.put("responseCode", billingCodeToString(result.getResponseCode()));
      json.put("debugMessage", result.getDebugMessage());
      json.put("appVersion", appVersion());
      json.put("packageName", OsMentalist.getInstance().getPackageName());
      json.put("processedAt", System.currentTimeMillis());
    } catch (JSONException e) {
      Log.e(TAG, "Failed to build purchase JSON", e);
    }
    return json;
  }

  private String appVersion() {
    // Falls back to "unknown" on any failure, such as the package info not being found.
    try {
      Context ctx = activity.getApplicationContext();
      return ctx.getPackageManager()
              .getPackageInfo(ctx.getPackageName(), 0).versionName;
    } catch (Exception e) {
      return "unknown";
    }
  }

  // ─── Helpers ─────────────────────────────────────────────────────────────────

  public static String billingCodeToString(int code) {
    // Unlisted codes keep their number, e.g. -99 becomes "UNKNOWN_-99".
    switch (code) {
      case BillingClient.BillingResponseCode.OK:                   return "OK";
      case BillingClient.BillingResponseCode.USER_CANCELED:        return "USER_CANCELED";
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
      case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:return "FEATURE_NOT_SUPPORTED";
      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:  return "SERVICE_UNAVAILABLE";
      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:  return "BILLING_UNAVAILABLE";
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:     return "ITEM_UNAVAILABLE";
      case BillingClient.BillingResponseCode.DEVELOPER_ERROR:      return "DEVELOPER_ERROR";
      case BillingClient.BillingResponseCode.ERROR:                return "ERROR";
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:   return "ITEM_ALREADY_OWNED";
      case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:       return "ITEM_NOT_OWNED";
      default:                                                      return "UNKNOWN_" + code;
    }
  }
}
