// Stand-in for the support MediaRouter (a device): which routes a caller wants, by control category.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> categories = new ArrayList<>();

    private MediaRouteSelector() {
    }

    boolean hasCastCategory() {
        for (String category : categories) {
            if (category.startsWith("com.google.android.gms.cast.CATEGORY_CAST")) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final MediaRouteSelector selector = new MediaRouteSelector();

        public Builder addControlCategory(String category) {
            // A null category is stored here, whereas the support library's builder throws
            // IllegalArgumentException for it.
            selector.categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return selector;
        }
    }
}
