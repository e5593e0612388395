/*
 * Builds Keycloak auth managers, token providers and token decoders from bean-style settings,
 * passing them a key pair read from a keystore. createManager and createTokenProvider both reload
 * the key pair through loadKey, so the keystore settings must be set before either is called.
 * createManager chooses a user client only when both username and password are set, and a service
 * client otherwise. It converts any failures into the library's exception types.
 */
package com.garnolor.lib.authclient.keycloak;

import com.garnolor.lib.authclient.core.IAuthManager;
import com.garnolor.lib.authclient.core.IAuthManagerContext;
import com.garnolor.lib.authclient.core.IAuthManagerFactory;
import com.garnolor.lib.authclient.core.ITokenDecoder;
import com.garnolor.lib.authclient.core.ITokenProvider;
import com.garnolor.lib.authclient.core.exceptions.AuthException;

import java.io.File;
import java.security.KeyPair;
import java.util.function.Function;

import javax.ws.rs.BadRequestException;

import org.keycloak.common.crypto.CryptoIntegration;
import org.keycloak.common.util.KeystoreUtil;

/**
 * Create authentication manager that authentication with Keycloak server using signed JWT authentication.
 */
public class SignedJwtKeycloakAuthManagerFactory implements IAuthManagerFactory {

    /**
     * This message is attached when the server rejects a request during createManager, and it
     * points the caller to the factory settings.
     */
    private static final String BAD_REQUEST_EXPLANATION = "Try to check your authentication manager configuration.";

    private String serverUrl;
    private String realm;

    // if user credentials are provided, the user client is created, otherwise a service client.

    private String username;
    private String password;

    private String clientId;

    // the keypair used for the client authentication
    private File keyStoreFile;
    private String keyStoreFormat;
    private String keyStorePassword;
    private String keyStoreKeyAlias;
    private String keyStoreKeyPassword;

    @Override
    public IAuthManager createManager(IAuthManagerContext managerContext, Function<String, String> decryptFunction) throws AuthException {
        KeycloakAuthManager authManager;
        try {
            if (username != null && password != null) {
                authManager = KeycloakAuthManager.createForUserClient(serverUrl, realm, clientId, loadKey(), username, password);
            } else {
                authManager = KeycloakAuthManager.createForServiceClient(serverUrl, realm, clientId, loadKey());
            }
        } catch (BadRequestException e) {
            throw new com.garnolor.lib.authclient.core.exceptions.BadRequestException(BAD_REQUEST_EXPLANATION, e);
        } catch (Exception e) {
            throw KeycloakExceptionMapper.mapToModelException(e);
        }

        return new KeycloakAuthManagerExceptionWrapper(authManager);
    }

    @Override
    public ITokenProvider createTokenProvider() {
        // Username and password are passed on as they are, so the provider picks its grant from
        // username alone, unlike the check in createManager. Keystore errors from loadKey are not
        // mapped here and reach the caller as thrown.
        return new KeycloakTokenProviderExceptionWrapper(new KeycloakTokenProvider(serverUrl, realm, clientId, loadKey(), username, password));
    }

    @Override
    public ITokenDecoder createTokenDecoder() {
        return new KeycloakTokenDecoder();
    }

    private KeyPair loadKey() {
        // Keycloak's crypto provider is initialised with this class's loader before the keystore
        // is read.
        CryptoIntegration.init(getClass().getClassLoader());
        // A null format means JKS. Any other value must equal a KeystoreFormat constant name
        // exactly, or valueOf throws IllegalArgumentException.
        KeystoreUtil.KeystoreFormat format = this.keyStoreFormat == null ? KeystoreUtil.KeystoreFormat.JKS : KeystoreUtil.KeystoreFormat.valueOf(keyStoreFormat);
        // A missing key password falls back to the store password, and a missing alias falls back
        // to the clientId. A keystore whose entry is named after client "my-client" therefore
        // needs no alias setting.
        return KeystoreUtil.loadKeyPairFromKeystore(keyStoreFile.getAbsolutePath(), keyStorePassword, keyStoreKeyPassword != null ? keyStoreKeyPassword : keyStorePassword,
            keyStoreKeyAlias != null ? keyStoreKeyAlias : clientId, format);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getRealm() {
        return realm;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getClientId() {
        return clientId;
    }

    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    public String getKeyStoreFormat() {
        return keyStoreFormat;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyStoreKeyAlias() {
        return keyStoreKeyAlias;
    }

    public String getKeyStoreKeyPassword() {
        return keyStoreKeyPassword;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setKeyStoreFile(File keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public void setKeyStoreFormat(String keyStoreFormat) {
        this.keyStoreFormat = keyStoreFormat;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * A null alias means loadKey looks up the key under the clientId.
     */
    public void setKeyStoreKeyAlias(String keyStoreKeyAlias) {
        this.keyStoreKeyAlias = keyStoreKeyAlias;
    }

    /**
     * A null key password means loadKey uses the store password to unlock the key as well.
     */
    public void setKeyStoreKeyPassword(String keyStoreKeyPassword) {
        this.keyStoreKeyPassword = keyStoreKeyPassword;
    }
}
