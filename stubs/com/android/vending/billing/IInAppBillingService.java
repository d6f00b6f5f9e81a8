// Stand-in for the Play Store's in-app billing service (In-app Billing v3): there is no Play Store here,
// so it answers unpaid: billing is supported, nothing is owned, no product details, and a purchase never
// starts (BILLING_UNAVAILABLE), so it never completes.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub implements IInAppBillingService {
        /** The Play Store's answer to a bound client, whatever the binder. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub() {
                @Override
                public int isBillingSupported(int apiVersion, String packageName, String type) {
                    return 0;
                }

                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    Bundle reply = new Bundle();
                    reply.putInt("RESPONSE_CODE", 0);
                    reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                    return reply;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                           String developerPayload) {
                    Bundle reply = new Bundle();
                    reply.putInt("RESPONSE_CODE", 3);
                    return reply;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle reply = new Bundle();
                    reply.putInt("RESPONSE_CODE", 0);
                    reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                    return reply;
                }
            };
        }
    }
}
