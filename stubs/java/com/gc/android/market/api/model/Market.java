/*
 * Stand-in for the request model of the unofficial market query library
 * (com.gc.android.market.api.model.Market), which is not available as a package. Only the
 * AppsRequest builder chain the app calls; the stand-in MarketSession ignores the request.
 */
package com.gc.android.market.api.model;

public final class Market {

    private Market() {
    }

    public static final class AppsRequest {

        public enum ViewType {
            FREE
        }

        private AppsRequest() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {

            private Builder() {
            }

            public Builder setQuery(String query) {
                return this;
            }

            public Builder setStartIndex(int startIndex) {
                return this;
            }

            public Builder setEntriesCount(int entriesCount) {
                return this;
            }

            public Builder setWithExtendedInfo(boolean withExtendedInfo) {
                return this;
            }

            public Builder setViewType(ViewType viewType) {
                return this;
            }

            public AppsRequest build() {
                return new AppsRequest();
            }
        }
    }
}
