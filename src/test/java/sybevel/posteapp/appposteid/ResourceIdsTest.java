package sybevel.posteapp.appposteid;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The raw resource ids written in the code resolve to the app's resources of the right type. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void rawIdsKeepTheirValues() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("id/poste_toolbar", res.getResourceTypeName(2131296956) + "/" + res.getResourceEntryName(2131296956));
        assertEquals("layout/fragment_dual_button", res.getResourceTypeName(2131492974) + "/" + res.getResourceEntryName(2131492974));
        assertEquals(res.getString(R.string.activation_title), res.getString(2131756017));
    }
}
