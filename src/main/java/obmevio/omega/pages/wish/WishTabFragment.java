/*
 * Card tab whose info text for each item is one string field, empty when absent.
 */
package obmevio.omega.pages.wish;

import obmevio.omega.infra.CardsFragment;
import obmevio.omega.model.Mem;

public class WishTabFragment extends CardsFragment {

    @Override
    public String info(Mem mem) {
        return mem.string("TluxwFsoTJ-4qHTm3K2yBA", "");
    }

}
