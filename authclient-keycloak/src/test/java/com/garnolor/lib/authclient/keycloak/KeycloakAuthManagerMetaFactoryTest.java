/*
 * Checks that the meta factory reads its settings from the key-value store under
 * configName/clientId. Secret and password pass through the given decryptor, while the other
 * values are copied as stored.
 */
package com.garnolor.lib.authclient.keycloak;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnolor.lib.authclient.core.AuthManagerContext;

import java.util.Map;

import org.junit.jupiter.api.Test;

class KeycloakAuthManagerMetaFactoryTest {

    @Test
    void configuresTheFactoryFromTheKeyValueStoreAndDecryptsSecrets() {
        AuthManagerContext context = new AuthManagerContext();
        // Only the key "sso/cli", made from configName and clientId, yields settings; any other
        // key gets null.
        context.setKeyValueStore(key -> "sso/cli".equals(key) ? Map.of("serverUrl", "http://kc", "realm", "r",
            "secret", "enc-sec", "userName", "svc", "password", "enc-pw") : null);
        KeycloakAuthManagerMetaFactory meta = new KeycloakAuthManagerMetaFactory();
        meta.setConfigName("sso");
        meta.setClientId("cli");

        // The decryptor stub strips the "enc-" prefix, so "enc-sec" must come back as "sec" and
        // "enc-pw" as "pw", while "svc" stays unchanged.
        KeycloakAuthManagerFactory factory = (KeycloakAuthManagerFactory) meta.createFactory(context,
            s -> s == null ? null : s.replace("enc-", ""));

        assertThat(factory.getServerUrl()).isEqualTo("http://kc");
        assertThat(factory.getRealm()).isEqualTo("r");
        assertThat(factory.getClientId()).isEqualTo("cli");
        assertThat(factory.getClientSecret()).isEqualTo("sec");
        assertThat(factory.getUserName()).isEqualTo("svc");
        assertThat(factory.getPassword()).isEqualTo("pw");
    }
}
