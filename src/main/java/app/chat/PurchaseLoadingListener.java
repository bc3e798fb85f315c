/*
 * Index listener that ends the purchase screen's flow by calling finishPurchase(false) on the
 * activity.
 */
package app.chat;

import pl.beltavia.chatai.PurchaseActivity;

public final class PurchaseLoadingListener implements IndexListener
{
    public final int kind;
    public final PurchaseActivity activity;

    public PurchaseLoadingListener(PurchaseActivity activity, int kind)
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onIndexSelected(int i)
    {
        int currentKind = kind;
        PurchaseActivity purchaseActivity = activity;
        switch (currentKind)
        {
            case 0:
            {
                int unusedFlag = PurchaseActivity.defaultFlag;
                purchaseActivity.finishPurchase(false);
                return;
            }
            default:
            {
                int unusedFlag = PurchaseActivity.defaultFlag;
                purchaseActivity.finishPurchase(false);
                return;
            }
        }
    }
}
