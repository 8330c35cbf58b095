/*
 * Makes the billing service answer every purchase call with a successful response and counts those
 * calls, then opens the Vote tab as an unregistered device and taps the first pack. The pack
 * container is visible, yet no purchase call, no purchase in progress and no vote request follow
 * the tap.
 */
package com.drarivex.inappvoting;

import android.os.Bundle;
import android.view.View;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.inappvoting.engine.CommonVotingInterface.VotingStatus;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.engine.iab.IabController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The vote packs of the Vote tab. Billing is set up only for a registered device, so behind
 * the licence check (the licensing stand-in refuses) the packs stay inert.
 */
@RunWith(RobolectricTestRunner.class)
public class VotePurchaseTest {

    @Test
    public void votePacksStayInertBehindTheLicenceCheckEvenWithAPayingBillingService() throws Exception {
        // Only test code turns the billing stand-in to paid (its package-private seam).
        AtomicInteger purchases = new AtomicInteger();
        // The billing class and its responder interface are loaded by name and
        // setPurchaseResponder is not public, so reflection installs a proxy as the responder.
        Class<?> billing = Class.forName("com.android.vending.billing.BillingServiceStandIn");
        Class<?> responderType = Class.forName("com.android.vending.billing.BillingServiceStandIn$PurchaseResponder");
        // Every call returns RESPONSE_CODE 0 with purchase data and a signature, so any purchase
        // attempt would be counted and would look successful.
        InvocationHandler paid = (Object proxy, Method method, Object[] args) -> {
            purchases.incrementAndGet();
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putString("INAPP_PURCHASE_DATA", "{\"orderId\":\"test-1\",\"productId\":\"croatiagt2015_voting_pack_1_dev\",\"purchaseToken\":\"t1\"}");
            bundle.putString("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
            return bundle;
        };
        Method seam = billing.getDeclaredMethod("setPurchaseResponder", responderType);
        seam.setAccessible(true);
        seam.invoke(null, Proxy.newProxyInstance(responderType.getClassLoader(), new Class<?>[] {responderType}, paid));

        MainActivity main = AppDriver.startApp(null);
        main.findViewById(R.id.tab_vote).performClick();
        // Waits up to 40 seconds for the not-registered status before tapping a pack.
        AppDriver.idleUntil(() -> VotingController.getInstance().getVotingStatus() == VotingStatus.StatusNotRegistered, 40000);
        View packs = main.findViewById(R.id.layout_vote_iab_options_container);
        assertEquals(View.VISIBLE, packs.getVisibility());
        packs.findViewById(R.id.vote_iab_option_1).performClick();
        // Gives any purchase started by the tap a second to run before the counters are read.
        AppDriver.idleFor(1000);
        assertEquals(0, purchases.get());
        assertFalse(IabController.getInstance().isPurchaseInProgress());
        assertFalse(AppDriver.server().requests().stream().anyMatch(r -> r.contains("/vote/")));
    }
}
