/*
 * Screen without a title bar that requests indeterminate progress and inflates the im_shop layout.
 * Its initWidget has an empty body.
 */
package selnotia.zu.pkg;

import android.os.Bundle;
import android.view.Window;

public class ImShopActivity extends SelnotiaBaseActivity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.im_shop);
        
        initWidget();
	}
	
	void initWidget()
	{
	}
	
	
}
