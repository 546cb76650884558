package co.solvonix.quarara;

/**
 * Build instances with Builder. The fields stay public and mutable afterwards.
 */
public final class QuararaConfig {

    /**
     * The associated API license key.
     */
    public String license;

    /**
     * The selected service region.
     */
    public String region;

    /**
     * A human readable reference name. Sanitized by {@link #sanitizeReference(String)}.
     */
    public String reference;

    /**
     * Enable auto initiation.
     */
    public boolean autoInitiate;

    /**
     * Enable logs (default: true)
     */
    public boolean enableLogs;

    /**
     * Mask all input fields by default.
     */
    public boolean maskAllInputFields;

    public String getLicense() {
        return license;
    }

    public String getRegion() {
        return region;
    }

    public boolean isAutoInitiate() {
        return autoInitiate;
    }

    public String getReference() {
        return reference;
    }

    public boolean isEnableLogs() {
        return enableLogs;
    }

    public boolean isMaskAllInputFields() {
        return maskAllInputFields;
    }

    /**
     * A builder class for constructing {@link QuararaConfig} instances.
     * <p>
     * This class allows you to set various configuration options for the
     * Quarara SDK, such as the license,
     * region, and other session parameters.
     * Use method chaining to configure the builder and call
     * {@link #build()} to create the
     * {@link QuararaConfig} object.
     * </p>
     * <p>
     * <b>Example:</b>
     * </p>
     *
     * <pre>
     * QuararaConfig config = new QuararaConfig.Builder()
     *         .setLicense(YOUR_LICENSE_KEY)
     *         .setRegion("us")
     *         .setAutoInitiate(true)
     *         .setReference("friendly_ref_name")
     *         .build();
     * </pre>
     */
    public static class Builder {
        /**
         * The empty default license makes initialize throw unless setLicense is called.
         */
        public String license = "";
        public String region = "us";
        public boolean autoInitiate = true;
        public String reference = "";
        /**
         * There is no setter, so configs made by this Builder always have logging enabled.
         */
        public final boolean enableLogs = true;
        public boolean maskAllInputFields = false;

        /**
         * Sets the license key.
         *
         * @param license The license key to set.
         * @return This {@code Builder} instance.
         */
        public Builder setLicense(String license) {
            this.license = license;
            return this;
        }

        /**
         * Sets the region.
         *
         * @param region The region.
         * @return This {@code Builder} instance.
         */
        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        /**
         * Sets a (friendly) reference.
         *
         * @param reference A human readable reference name; it is trimmed, stripped
         *                  of HTML tags and cut to 200 characters.
         * @return This {@code Builder} instance.
         */
        public Builder setReference(String reference) {
            // A null reference stays null; other values are sanitized when set, not when built.
            this.reference = sanitizeReference(reference);
            return this;
        }

        /**
         * Enable auto initiation.
         */
        public Builder setAutoInitiate(boolean autoInitiate) {
            this.autoInitiate = autoInitiate;
            return this;
        }

        /**
         * Mask all input fields by default (default false)
         */
        public Builder setMaskAllInputFields(boolean maskAllInputFields) {
            this.maskAllInputFields = maskAllInputFields;
            return this;
        }

        /**
         * Builds and returns a {@link QuararaConfig} instance with the specified
         * configuration.
         *
         * @return A configured {@link QuararaConfig} instance.
         */
        public QuararaConfig build() {
            // Strings are immutable and the other fields are primitives, so later Builder calls do
            // not change an already built config.
            QuararaConfig config = new QuararaConfig();
            config.license = license;
            config.region = region;
            config.autoInitiate = autoInitiate;
            config.reference = reference;
            config.enableLogs = enableLogs;
            config.maskAllInputFields = maskAllInputFields;
            return config;
        }
    }

    /**
     * Sanitizes the reference input: trims, removes HTML tags, and limits length.
     */
    public static String sanitizeReference(String input) {
        if (input == null) {
            return null;
        }
        // Trimming happens before tag removal, so text exposed by a removed tag keeps its space.
        // For example, " <b> x" becomes " x".
        String sanitized = input.trim();
        // Only complete <...> pairs are removed. An unclosed "<" and the text after it stay.
        sanitized = sanitized.replaceAll("<[^>]*>", "");
        if (sanitized.length() > 200) {
            // The limit counts UTF-16 chars and is applied after tags are removed.
            sanitized = sanitized.substring(0, 200); // Limit length
        }
        return sanitized;
    }
}
