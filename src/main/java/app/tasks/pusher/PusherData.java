/*
 * Supplies the values that a push registration for one brand needs. Each call reads them fresh
 * from the messaging controller's brand manager and user repository, so nothing is cached and
 * later changes to the brand show through.
 */
package app.tasks.pusher;

import com.evdedex.infra.auth.AuthCredentials;

import app.messaging.MessagingController;

import java.util.ArrayList;
import java.util.List;

/**
 * What a push (un)registration of a brand needs: the auth type, the consumer's tokens, the push
 * service's domain and the consumer id.
 */
public class PusherData {
    private final String brandId;
    private final MessagingController controller;

    public PusherData(String brandId, MessagingController controller) {
        this.brandId = brandId;
        this.controller = controller;
    }

    /** The name of the brand's auth type, or null without credentials. */
    public String getAuthType() {
        AuthCredentials credentials = controller.brandManager.getCredentials(brandId);
        return credentials != null ? credentials.getAuthType().name() : null;
    }

    public List<String> getTokens() {
        // Each call returns a new list: empty when the brand has no JWT, otherwise holding just
        // that JWT.
        List<String> tokens = new ArrayList<>();
        String jwt = controller.brandManager.getJwt(brandId);
        if (jwt != null) {
            tokens.add(jwt);
        }
        return tokens;
    }

    public String getPusherDomain() {
        // The domain is the brand's service URL registered under the name pusher.
        return controller.brandManager.getServiceUrl(brandId, "pusher");
    }

    public String getConsumerId() {
        return controller.userRepository.getConsumerId(brandId);
    }
}
