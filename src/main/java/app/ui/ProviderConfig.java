/*
 * Immutable holder of one provider's code together with its API key and model name.
 */
package app.ui;

public final class ProviderConfig {
    public final String apiKey;
    public final String model;
    public final int provider;

    public ProviderConfig(int provider, String apiKey, String model) {
        this.apiKey = apiKey;
        this.model = model;
        this.provider = provider;
    }
}
