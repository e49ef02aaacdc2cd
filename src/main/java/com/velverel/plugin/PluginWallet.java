/*
 * Connects the game to Google Play Billing for one-time products. changeConfigs stores the secret,
 * the two server URLs and the product ids, then creates the billing client on the UI thread.
 * Commands and billing callbacks turn into RequestListItem entries on workList. doWorks runs them
 * one at a time through workingItem, and callbacks clear workingItem and call doWorks again to
 * pull the next entry. A purchase asks generateUrl for an invoice and launches the billing flow
 * with it. onPurchasesUpdated or a purchase query then queues a server check at verifyUrl and
 * finally a consume.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.RequestListItem;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.helper.MoYuLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWallet implements InterfacePlugin, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    private static final String TAG_WALLET = "PluginWallet";
    private static final String PayFunc = "google";
    /**
     * Queue item kinds, not command codes: sendCommand uses 0 for a purchase and 3 (the same value
     * as Func_Verify) for a price-list request.
     */
    private static final int Func_GetItems = 1;
    private static final int Func_Purchase = 2;
    private static final int Func_Verify = 3;
    private static final int Func_Consume = 4;

    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;

    /**
     * key ("secret") is only checked for presence before the billing client is built; generateUrl
     * is the server that issues an invoice before each purchase.
     */
    private String key=null, verifyUrl=null, generateUrl;
    private int clientId;
    private List<String> products;
    /**
     * Set only by the billing setup callbacks; while false, doWorks answers every queued item
     * except verification with code 4.
     */
    private boolean serviceConnected;
    private BillingClient billingClient=null;
    /**
     * True from queueing a purchase until onPurchasesUpdated or a failed invoice request; a second
     * purchase command meanwhile is rejected with code 2.
     */
    private boolean inPurchase=false;
    /**
     * hasUnfinished means the last purchase query saw a purchase not yet in PURCHASED state;
     * delayWaiting means a 30-second delayed query is scheduled. When both are true, purchases are
     * refused with "PendingPurchase".
     */
    private boolean hasUnfinished;
    private boolean delayWaiting;
    /**
     * Bound to the main looper so delayed purchase queries run on the UI thread, like the other
     * billing calls.
     */
    private Handler _handler;

    /**
     * Pending work; workingItem is the single item in flight, and doWorks starts nothing while it
     * is non-null.
     */
    private Queue<RequestListItem> workList;
    private RequestListItem workingItem;

    /**
     * Cached SkuDetails keyed by product id, split into one-time and subscription maps;
     * productNames maps an id to the name used as a key in the price reply.
     */
    private Map<String, SkuDetails> skuDetailsMap;
    private Map<String, SkuDetails> skuDetailsMapForSubs;
    private Map<String, String> productNames;
    private List<String> productsForSubs;

    /**
     * Holds the last sendCommand arguments until the UI-thread runnable reads them, so a second
     * sendCommand before that run overwrites the first.
     */
    private int cmdRequestCode;
    private int cmdFunc;
    private JSONObject cmdParams;

    public PluginWallet() {
        serviceConnected = false;
        workingItem = null;
        productNames = new HashMap<>();
        skuDetailsMap = new HashMap<String, SkuDetails>();
        skuDetailsMapForSubs = new HashMap<String, SkuDetails>();
        productsForSubs = null;
        hasUnfinished = false;
        delayWaiting = false;

        // The main activity must already exist when this plugin is constructed.
        _handler = new Handler(PluginUtils.getInstance().getMainActivity().getMainLooper());
        // A thread-safe queue, because items are added from billing, HTTP and UI callbacks.
        workList = new ConcurrentLinkedQueue();
    }

    @Override
    public void setDebugMode(boolean bDebug) {
    }

    @Override
    public int getPluginFunc() {
        return 9;
    }

    @Override
    public String getPluginInfo() {
        return "Bried: Android Google Wallet Plugin; " +
                "PluginVersion:1.0;" +
                " SDK Version:3.0;" +
                " Platform:Android;" +
                " Programmer:jdoe";
    }

    /**
     * Builds the client at most once, and only after both the secret and verifyUrl are configured.
     * An internal price-list item with request code -1 is queued first, so the first doWorks after
     * connection loads product details.
     */
    private void initBillingClient(){
        if( (key != null) && (verifyUrl != null) && billingClient==null){
            RequestListItem item = new RequestListItem(-1, Func_GetItems,"Init", null);
            workList.add(item);

            billingClient = BillingClient.newBuilder(PluginUtils.getInstance().getMainActivity())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            billingClient.startConnection(this);
        }
    }

    /**
     * Replies to a price-list request with a JSON object mapping display name to price string. For
     * example, cached "gem1" priced "US$0.99" with productNames gem1→"Small" gives
     * {"Small":"US$0.99"}. Items with a negative request code get no reply. workingItem is cleared
     * in every case.
     */
    private void answerSkuList(){
        if(workingItem!=null && workingItem.getRequestCode()>=0) {
            try {
                JSONObject dataObj = new JSONObject();
                if(!skuDetailsMap.isEmpty()){
                    for(String key : skuDetailsMap.keySet()){
                        SkuDetails val = skuDetailsMap.get(key);
                        if(productNames.containsKey(key))
                            key = productNames.get(key);
                        if(val!=null)
                            dataObj.put(key, val.getPrice());
                        else
                            dataObj.put(key, "");
                    }
                }
                // Code 0 with the JSON text on success; code 4 below if building the JSON fails.
                workingItem.result(0, dataObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                workingItem.result(4,null);
            }
        }
        workingItem = null;
    }

    /**
     * Each config key is optional and keeps its old value when absent. Names in "productNames"
     * pair with "products" by position, and missing names fall back to the id. For example,
     * products [a,b,c] with names [X] give a→X, b→b, c→c. A parse exception skips the remaining
     * keys and the client setup.
     */
    @Override
    public void changeConfigs(JSONObject config) {
        if (config != null) {
            try {
                if (config.has("secret")) {
                    key = config.getString("secret");
                }
                if (config.has("verifyUrl")) {
                    verifyUrl = config.getString("verifyUrl");
                }
                if (config.has("generateUrl")) {
                    generateUrl = config.getString("generateUrl");
                }
                if(config.has("products")){
                    JSONArray array = config.getJSONArray("products");
                    products = new ArrayList<>();
                    for(int i=0; i<array.length(); i++)
                        products.add(array.getString(i));
                    // A new product list resets the subscription list to empty, so the
                    // subscription queries in doWorks are skipped.
                    productsForSubs = new ArrayList<>();

                    if(config.has("productNames")){
                        array = config.getJSONArray("productNames");
                        productNames.clear();
                        for(int i=0;i<products.size();i++){
                            if(i>=array.length()){
                                productNames.put(products.get(i), products.get(i));
                            }else{
                                productNames.put(products.get(i), array.getString(i));
                            }
                        }
                    }
                }

                if (config.has("clientId")) {
                    clientId = config.getInt("clientId");
                }

                // The billing client must be created on the UI thread; initBillingClient itself
                // returns early until the secret and verifyUrl are set.
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initBillingClient();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread with the arguments saved by sendCommand. Without a client it replies
     * code 1. Command 0 queues a purchase and command 3 queues a price-list request; other values
     * queue nothing. If the service is not yet connected, the items wait for
     * onBillingSetupFinished, which calls doWorks.
     */
    public void _doCommand(){
        int requestCode = cmdRequestCode;
        int func = cmdFunc;
        JSONObject param = cmdParams;

        if(billingClient==null) {
            PluginUtils.onPluginResultAsync(requestCode, 1, null);
            return ;
        }

        if(func == 0){
            if(inPurchase){
                PluginUtils.onPluginResultAsync(requestCode, 2, null);
                return;
            }

            if(hasUnfinished && delayWaiting){
                PluginUtils.onPluginResultAsync(requestCode, 2, "PendingPurchase");
                return;
            }

            // Marked before queueing so a command that arrives while this one waits is already
            // refused.
            inPurchase = true;
            RequestListItem item = new RequestListItem(requestCode, Func_Purchase, null, param);
            workList.add(item);
        }else if(func == Func_Verify){
            RequestListItem item = new RequestListItem(requestCode, Func_GetItems, "Init", null);
            workList.add(item);
        }

        if(serviceConnected)
            doWorks();
    }

    @Override
    public void sendCommand(int requestCode, int func, JSONObject param) {
        // Copied into fields, then handled on the UI thread, where all billing state is touched.
        cmdRequestCode = requestCode;
        cmdFunc = func;
        cmdParams = param;

        PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _doCommand();
            }
        });
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle status, Bundle param){
        // On resume, owned purchases are queried so ones finished outside the app are still
        // verified and consumed.
        if(status.equals(ActivityLifeCycle.Resume)){
            startAsyncRequest(false);
        }
    }

    /**
     * Queries one-time purchases at once only when nothing is running or waiting. Otherwise it
     * schedules a single query 30 seconds later, and delayWaiting stops further schedules until a
     * query returns. A failed query schedules another delayed one.
     */
    private void startAsyncRequest(boolean isDelay){
        if(serviceConnected){
            PurchasesResponseListener listener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    // Any returned query clears the flag, so the next call can schedule again.
                    delayWaiting = false;

                    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                        MoYuLog.d("PluginWallet", "GetItems", "Get Purchases Error:" + billingResult.getDebugMessage());

                        startAsyncRequest(true);
                    }else{
                        //有待发货的商品
                        hasUnfinished = false;

                        // workFlag 2 means at least one purchase was queued for verification; 1
                        // means a non-purchased entry was seen first. For example, [PENDING,
                        // PURCHASED] sets hasUnfinished, schedules one delayed query and queues
                        // one verification. [PURCHASED, PENDING] only queues the verification,
                        // because the flag is already 2.
                        int workFlag = 0;
                        for(Purchase purchase : list){
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Request code -1: found by a query, not tied to a caller's
                                // command.
                                RequestListItem item = new RequestListItem(-1, Func_Verify, purchase, null);
                                workList.add(item);
                                workFlag = 2;
                            }else if(workFlag == 0){
                                hasUnfinished = true;
                                startAsyncRequest(true);
                                workFlag = 1;
                            }
                        }
                        // Starts the queue only when idle; an item in flight will call doWorks
                        // itself when it ends.
                        if(workFlag==2 && workingItem==null)
                            doWorks();
                    }
                }
            };

            // A busy queue, an open purchase or an explicit delay defers the query instead of
            // racing the running work.
            if(isDelay || delayWaiting || inPurchase || !workList.isEmpty() || workingItem != null) {
                if(!delayWaiting){
                    delayWaiting = true;

                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
                        }
                    }, 30*1000L);
                }
            }else{
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
            }
        }
    }

	/**
	 * Loops while items finish at once, such as cached price replies and items rejected while
	 * disconnected. It returns as soon as an item starts asynchronous work, leaving it in
	 * workingItem for its callback to clear.
	 */
	private void doWorks(){
        while(true) {
            if(workingItem != null)
                return;

            workingItem = workList.poll();
            if(workingItem == null) //空了
                break;

            // Verification only needs the HTTP server, so it still runs without a billing
            // connection.
            if(!serviceConnected && workingItem.getFunc()!=Func_Verify){
                workingItem.result(4, null);
                workingItem = null;
                continue;
            }

            if(workingItem.getFunc()==Func_GetItems){
                // With no cached details, this asks Billing for them. It returns with workingItem
                // still set, and onSkuDetailsResponse answers it.
                if(skuDetailsMap.isEmpty()){
                    PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                    .setType(BillingClient.SkuType.INAPP)
                                    .setSkusList(products)
                                    .build();

                            billingClient.querySkuDetailsAsync(params, PluginWallet.this);

                            // Loading details also triggers a purchase query, which defers itself
                            // because workingItem is set.
                            startAsyncRequest(false);

                            // Subscription details are cached as well, but the subscription
                            // purchase result is only logged.
                            if(productsForSubs.size() > 0){
                                params = SkuDetailsParams.newBuilder()
                                        .setType(BillingClient.SkuType.SUBS)
                                        .setSkusList(productsForSubs)
                                        .build();

                                billingClient.querySkuDetailsAsync(params, PluginWallet.this);

                                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            MoYuLog.d("PluginWallet", "GetItems", "Get Purchases Error:" + billingResult.getDebugMessage());
                                        }
                                    }
                                });
                            }
                        }
                    });
                    return;
                }else{
                    answerSkuList();
                }
            }else if(workingItem.getFunc()==Func_Purchase){
                // Captured so a late server reply is ignored if workingItem has changed meanwhile.
                final RequestListItem myWorkItem = workingItem;

                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TaskCallback callback = new TaskCallback() {
                            @Override
                            public void onTaskCallback(boolean taskResult, String buyinfo) {
                                if(workingItem != myWorkItem)
                                    return;

                                if(taskResult){
                                    try {
                                        String profileId, product;
                                        // The server reply is either JSON with "invoice" and an
                                        // optional "product", or a bare invoice string. For
                                        // example, {"invoice":"A1","product":"gem1"} gives profile
                                        // id {"invoice":"A1"} and product gem1, while a bare "A1"
                                        // gives the same profile id and takes the product from the
                                        // command params.
                                        if(buyinfo.startsWith("{")) {
                                            JSONObject buyObj = new JSONObject(buyinfo);
                                            if(buyObj.has("product"))
                                                product = buyObj.getString("product");
                                            else
                                                product = null;

                                            profileId = String.format("{\"invoice\":\"%s\"}", buyObj.getString("invoice"));
                                        }else{
                                            product = null;
                                            profileId = String.format("{\"invoice\":\"%s\"}", buyinfo);
                                        }
                                        if(product==null)
                                            product = workingItem.getParams().getString("product");
                                        // The product must already have cached details; otherwise
                                        // the caller gets code 4 with reason ItemNotExist.
                                        if(skuDetailsMap.containsKey(product)){
                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(skuDetailsMap.get(product))
                                                    .setObfuscatedAccountId("test")
                                                    .setObfuscatedProfileId(profileId)
                                                    .build();
                                            billingClient.launchBillingFlow(PluginUtils.getInstance().getMainActivity(), billingFlowParams);

                                            // workingItem and inPurchase stay set here;
                                            // onPurchasesUpdated receives the outcome of the
                                            // billing flow and clears them.
                                            return;
                                        }else{
                                            workingItem.result(4,"{\"reason\":\"ItemNotExist\"}");
                                            workingItem = null;
                                        }
                                    } catch (Exception e){
                                        workingItem.result(4,"{\"reason\":\"JSON error!\"}");
                                        workingItem = null;
                                    }
                                }else{
                                    workingItem.result(4,buyinfo);
                                    workingItem = null;
                                }
                                // Reached only when no billing flow was launched, so the purchase
                                // lock is released and the queue continues.
                                inPurchase = false;

                                doWorks();
                            }
                        };

                        HttpRequestTask task = new HttpRequestTask(generateUrl, callback);

                        // The invoice request carries clientId, the "google" pay type and the
                        // caller's command params.
                        task.setGenerateParams(clientId, PayFunc, workingItem.getParams());
                        task.execute();
                    }
                });

                return;
            }else if (workingItem.getFunc()==Func_Verify){
                final RequestListItem myWorkingItem = workingItem;

                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the work if another item replaced this one before the runnable
                        // ran.
                        if(myWorkingItem != workingItem)
                            return;

                        Purchase purchase = (Purchase)(workingItem.getPluginParam());

                        TaskCallback callback = new TaskCallback() {
                            @Override
                            public void onTaskCallback(boolean taskResult, String buyinfo) {
                                // Server "success" answers the caller with 0. For a purchase found
                                // by a query (code -1), a PayRefresh event is sent on the GL
                                // thread instead. Any other text answers 4 but still queues the
                                // consume. A failed request answers 4 without consuming, so a
                                // later purchase query can return the purchase again.
                                if(taskResult){
                                    if("success".equals(buyinfo)){
                                        if(workingItem.getRequestCode()>=0) {
                                            workingItem.result(0, null);
                                        }else{
                                            Cocos2dxHelper.runOnGLInnerThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    VelverelActivity.sendEvent(5, 2, "PayRefresh");
                                                }
                                            },false);
                                        }
                                    }else{
                                        workingItem.result(4, null);
                                    }

                                    RequestListItem item = new RequestListItem(-1, Func_Consume, purchase, null);
                                    workList.add(item);
                                }else{
                                    workingItem.result(4, buyinfo);
                                }

                                workingItem = null;
                                doWorks();
                            }
                        };

                        HttpRequestTask task = new HttpRequestTask(verifyUrl, callback);

                        Map<String, String> params = new HashMap<>();
                        params.put("clientId", String.valueOf(clientId));
                        params.put("func", PayFunc);
                        params.put("signature", purchase.getSignature());
                        params.put("response", purchase.getOriginalJson());

                        // The profile id is the invoice JSON set at launch. Without an "invoice"
                        // field, roleId and sid are sent instead. If parsing fails, none of these
                        // fields is sent.
                        String info = purchase.getAccountIdentifiers().getObfuscatedProfileId();

                        try {
                            JSONObject buyObj = new JSONObject(info);
                            if(buyObj.has("invoice"))
                                params.put("invoice", buyObj.optString("invoice"));
                            else {
                                params.put("uid", buyObj.optString("roleId"));
                                params.put("sid", buyObj.optString("sid"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        task.setParams(params);
                        task.execute();
                    }
                });

                return;
            }else if (workingItem.getFunc()==Func_Consume){
                // Consumption is the last step. Its callback clears workingItem whatever the
                // result, and the loop breaks because the consume finishes asynchronously.
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Purchase purchase = (Purchase)(workingItem.getPluginParam());

                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                workingItem = null;

                                doWorks();
                            }
                        });
                    }
                });

                break;
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only clears the flag. Later items are rejected with 4 until setup succeeds again;
        // verification items still run.
        serviceConnected = false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult setupBillingResult) {
        int responseCode = setupBillingResult.getResponseCode();

        MoYuLog.d("PluginWallet", "onBillingSetupFinished", responseCode + " " + setupBillingResult.getDebugMessage());

        // On failure the in-flight item gets 1 when billing or the item is unavailable and 4
        // otherwise. The doWorks below then drains the queue, answering non-verification items
        // with 4.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            serviceConnected = true;
        }else{
            if(responseCode==BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || responseCode==BillingClient.BillingResponseCode.ITEM_UNAVAILABLE){
                if(workingItem!=null)
                    workingItem.result(1,null);
            }else {
                if(workingItem!=null)
                    workingItem.result(4,null);
            }

            serviceConnected = false;
            workingItem = null;
        }

        doWorks();
    }

    @Override
    public void onPurchasesUpdated(BillingResult purchaseBillingResult, List<Purchase> purchases) {
        int responseCode = purchaseBillingResult.getResponseCode();

        MoYuLog.d("PluginWallet", "onPurchasesUpdated", responseCode + " " + purchaseBillingResult.getDebugMessage());

        // Failure answers the in-flight purchase with 4. Details are reloaded if none are cached.
        // ITEM_ALREADY_OWNED drops the cache and reloads it, and that reload also queries owned
        // purchases.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            if(workingItem!=null)
                workingItem.result(4, null);

            if(skuDetailsMap.isEmpty()){
                RequestListItem item = new RequestListItem(-1, Func_GetItems, null, null);
                workList.add(item);
            }else if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                skuDetailsMap.clear();

                RequestListItem item = new RequestListItem(-1, Func_GetItems, null, null);
                workList.add(item);
            }
        } else if (workingItem!=null) {
            int workFlag = 0;
            for(Purchase purchase : purchases){
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Keeps the caller's request code and params, so the caller is answered only
                    // after the server verifies the purchase.
                    RequestListItem item = new RequestListItem(workingItem.getRequestCode(), Func_Verify, purchase, workingItem.getParams());
                    workList.add(item);
                    workFlag = 2;
                }else if(workFlag == 0){
                    hasUnfinished = true;
                    workFlag = 1;

                    startAsyncRequest(true);
                }
            }

            // Only a pending purchase and nothing completed: the caller gets code 2 while a
            // delayed query waits for it to finish.
            if(workFlag==1){
                workingItem.result(2,null);
            }
        } else {
            // An update with no purchase in flight (for example, one that completed outside a flow
            // started here) is handled through a purchase query.
            startAsyncRequest(false);
        }

        // Every update ends the purchase, unlocking new purchase commands and letting the queued
        // verification run.
        inPurchase = false;
        workingItem = null;
        doWorks();
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();

        MoYuLog.d("PluginWallet", "onSkuDetailsResponse", responseCode + " " + billingResult.getDebugMessage());

        // Details are sorted into the one-time or subscription map by which configured list holds
        // the id; ids in neither list are dropped.
        if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList!=null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getSku();
                if(products.contains(sku))
                    skuDetailsMap.put(sku, skuDetails);
                else if(productsForSubs.contains(sku))
                    skuDetailsMapForSubs.put(sku, skuDetails);
            }
        }

        // Both the one-time and subscription queries call back here, and each call answers and
        // clears the current item before the queue continues.
        answerSkuList();
        doWorks();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
