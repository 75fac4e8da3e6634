// Stand-in for the app-indexing SDK's indexed item: a name, a description and a deep-link URL.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Thing {

    final String mName;
    final String mDescription;
    final Uri mUrl;

    private Thing(String name, String description, Uri url) {
        mName = name;
        mDescription = description;
        mUrl = url;
    }

    public static final class Builder {
        private String mName;
        private String mDescription;
        private Uri mUrl;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setUrl(Uri url) {
            mUrl = url;
            return this;
        }

        public Thing build() {
            return new Thing(mName, mDescription, mUrl);
        }
    }
}
