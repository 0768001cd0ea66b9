// Stand-in for Google Fit (play-services-fitness): the data types an app asks to read or write.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.fitness.data.DataType;
import java.util.ArrayList;
import java.util.List;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final List<String> scopes = new ArrayList<>();

    private FitnessOptions() {}

    public static Builder builder() {
        return new Builder();
    }

    @Override public List<String> getImpliedScopes() {
        return scopes;
    }

    public static final class Builder {
        private final FitnessOptions options = new FitnessOptions();

        public Builder addDataType(DataType dataType, int access) {
            // Scope names here are the data type name plus ".read" or ".write", not the Fitness
            // OAuth scopes the real library implies.
            options.scopes.add(dataType.getName() + (access == ACCESS_WRITE ? ".write" : ".read"));
            return this;
        }

        public FitnessOptions build() {
            return options;
        }
    }
}
