/*
 * Stand-in (stubs/) for the release manifest signing key, which is not part of this repository.
 * The build runs this file first (java stubs/host/com/briveren/stubs/UpdateSigningKey.java): it
 * makes an RSA key pair once, keeps the private half in target/ for UpdateRoute, and writes the
 * public half as the app's asset updates/manifest-public.der (X.509 SubjectPublicKeyInfo DER), the
 * form UpdateManager reads. A clean build makes a new pair, so the two halves always belong together.
 */
package com.briveren.stubs;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public final class UpdateSigningKey {
    static final File PRIVATE = new File("target/update-signing-key.der");
    static final File PUBLIC = new File("src/main/assets/updates/manifest-public.der");

    static PrivateKey load() throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(PRIVATE.toPath())));
    }

    public static void main(String[] args) throws Exception {
        if (PRIVATE.exists() && PUBLIC.exists()) return;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        PRIVATE.getParentFile().mkdirs();
        PUBLIC.getParentFile().mkdirs();
        Files.write(PRIVATE.toPath(), pair.getPrivate().getEncoded());
        Files.write(PUBLIC.toPath(), pair.getPublic().getEncoded());
    }

    private UpdateSigningKey() {}
}
