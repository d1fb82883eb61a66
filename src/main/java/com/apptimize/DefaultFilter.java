package com.apptimize;

/** Default-value pass: of the bundles only the default one (no audience ranges) passes. */
class DefaultFilter extends NodeCheck {
    @Override
    boolean check(Node n) {
        return !(n instanceof ConfigBundle) || ((ConfigBundle) n).getAudience().getItems().isEmpty();
    }
}
