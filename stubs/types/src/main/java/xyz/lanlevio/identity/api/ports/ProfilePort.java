// Stand-in for the identity library, which no registry serves: only what the merchant service uses.
package xyz.lanlevio.identity.api.ports;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.ProfileMetadata;

public interface ProfilePort {

    CompletableFuture<Optional<ProfileMetadata>> getProfile(String pubkey);

    CompletableFuture<Optional<MerchantProfile>> getMerchantProfile(String pubkey);
}
