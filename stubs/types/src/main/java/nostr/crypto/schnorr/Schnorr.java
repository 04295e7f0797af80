// Stand-in for the Nostr crypto library's Schnorr class: BIP-340 verification, handed on to
// secp256k1-kmp.
package nostr.crypto.schnorr;

import fr.acinq.secp256k1.Secp256k1;

public final class Schnorr {

    private Schnorr() {}

    public static boolean verify(byte[] message, byte[] publicKey, byte[] signature) {
        return Secp256k1.get().verifySchnorr(signature, message, publicKey);
    }
}
