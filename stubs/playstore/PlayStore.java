// Stand-in for the Play Store's billing service, which the real billing client binds to under Robolectric.
// It is unpaid: a buy is answered USER_CANCELED unless a test overrides paid().
package playstore;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class PlayStore extends Binder {

    private static final String VENDING = "com.android.vending";
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private Context context;

    // Puts the store on the device, where the billing client looks for it.
    public PlayStore install(Context context) {
        this.context = context;
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = VENDING;
        resolveInfo.serviceInfo.name = PlayStore.class.getName();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(VENDING);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                new ComponentName(VENDING, resolveInfo.serviceInfo.name), this);
        return this;
    }

    public PlayStore addProduct(String productId, String type, String price, long priceAmountMicros) {
        products.put(productId, new JSONObject(Map.of("productId", productId, "type", type, "price", price, "price_amount_micros", priceAmountMicros)));
        return this;
    }

    protected boolean paid() {
        return false;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface("com.android.vending.billing.IInAppBillingService");
        // The version number and package name are read and ignored here, whereas the Play Store
        // checks them.
        data.readInt();
        data.readString();
        reply.writeNoException();
        Bundle answer = new Bundle();
        int responseCode = 0;
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> jsons = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        switch (code)
        {
            case 1:
                data.readString();
                reply.writeInt(0);
                return true;
            case 901:
                String type = data.readString();
                data.readInt();
                for (String id : Bundle.CREATOR.createFromParcel(data).getStringArrayList("ITEM_ID_LIST"))
                {
                    JSONObject product = products.get(id);
                    if (product != null && product.optString("type").equals(type))
                    {
                        jsons.add(product.toString());
                    }
                }
                answer.putStringArrayList("DETAILS_LIST", jsons);
                break;
            case 11:
                String ownedType = data.readString();
                for (JSONObject purchase : owned.values())
                {
                    String productId = purchase.optString("productId");
                    if (products.get(productId).optString("type").equals(ownedType))
                    {
                        ids.add(productId);
                        jsons.add(purchase.toString());
                        signatures.add("");
                    }
                }
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", jsons);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                break;
            case 8:
                String sku = data.readString();
                if (!paid())
                {
                    responseCode = 1;
                    break;
                }
                JSONObject purchase = new JSONObject(Map.of("productId", sku, "purchaseToken", UUID.randomUUID().toString(), "purchaseState", 1));
                owned.put(purchase.optString("purchaseToken"), purchase);
                jsons.add(purchase.toString());
                // The purchase is owned and broadcast at once behind an empty buy intent, with an
                // empty signature. The Play Store instead shows its purchase screen and signs the
                // purchase data.
                signatures.add("");
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", 0)
                        .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", jsons)
                        .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", signatures));
                break;
            case 12:
                responseCode = owned.remove(data.readString()) != null ? 0 : 8;
                break;
            default:
                return false;
        }
        answer.putInt("RESPONSE_CODE", responseCode);
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }
}
