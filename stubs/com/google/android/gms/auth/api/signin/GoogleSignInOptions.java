// Stand-in for GoogleSignInOptions: the extensions asked for at sign-in.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.fitness.FitnessOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptions {
    private final List<FitnessOptions> extensions;

    GoogleSignInOptions(List<FitnessOptions> extensions) {
        this.extensions = extensions;
    }

    public static final class Builder {
        private final List<FitnessOptions> extensions = new ArrayList<>();

        public Builder addExtension(FitnessOptions options) {
            extensions.add(options);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(extensions);
        }
    }
}
