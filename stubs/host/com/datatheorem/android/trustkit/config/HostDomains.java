// A host setting, not a stand-in: it teaches TrustKit's domain check on this machine the reserved
// top-level domain of the host names that the app's servers have here.
package com.datatheorem.android.trustkit.config;

import java.util.Arrays;

/**
 * TrustKit (1.1.5) checks a host name against its list of known top-level domains before it gives
 * the host's socket factory, and its list has no "example", the reserved domain of the brewing web
 * service's name (brewing-service.example). The list takes additions through
 * DomainValidator.updateTLDOverride, which this package-level setting calls once, before TrustKit
 * first checks a name in a test's sandbox.
 */
public final class HostDomains {

    private HostDomains() {
    }

    /** Lets TrustKit accept host names under the given top-level domain. */
    public static void allow(String topLevelDomain) {
        String[] known = DomainValidator.getTLDEntries(DomainValidator.ArrayType.GENERIC_PLUS);
        if (!Arrays.asList(known).contains(topLevelDomain)) {
            DomainValidator.updateTLDOverride(DomainValidator.ArrayType.GENERIC_PLUS,
                    new String[] {topLevelDomain});
        }
    }
}
