#!/usr/bin/env bash
# Starts a local Keycloak 21.1.2 on 127.0.0.1:8180 with the realm "garnolor" (keycloak/realm-garnolor.json).
# The dist is fetched from Maven Central with Maven and unpacked under .keycloak/ (git-ignored); admin user admin/admin.
# Tests never need it. Stop it with: kill $(cat .keycloak/keycloak.pid)
set -euo pipefail
cd "$(dirname "$0")/.."
KC_VERSION=21.1.2
KC=.keycloak/keycloak-$KC_VERSION
URL=http://127.0.0.1:8180
if [ ! -x "$KC/bin/kc.sh" ]; then
  OUT="$PWD/.keycloak"
  (cd .. && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
    -Dartifact=org.keycloak:keycloak-quarkus-dist:$KC_VERSION:zip -DoutputDirectory="$OUT" -DmarkersDirectory="$OUT/.markers")
fi
if ! curl -sf $URL/realms/master >/dev/null; then
  mkdir -p $KC/data/import && cp keycloak/realm-garnolor.json $KC/data/import/
  KEYCLOAK_ADMIN=admin KEYCLOAK_ADMIN_PASSWORD=admin nohup $KC/bin/kc.sh start-dev --http-host=127.0.0.1 --http-port=8180 \
    --import-realm --features=token-exchange,admin-fine-grained-authz > .keycloak/keycloak.log 2>&1 &
  echo $! > .keycloak/keycloak.pid
fi
for i in $(seq 1 150); do curl -sf $URL/realms/garnolor >/dev/null && break; sleep 2; done
curl -sf $URL/realms/garnolor >/dev/null || { echo "Keycloak did not start, see .keycloak/keycloak.log"; exit 1; }

# Token exchange for impersonation: the confidential clients may impersonate users and exchange tokens to themselves.
KCADM="$KC/bin/kcadm.sh"
$KCADM config credentials --config .keycloak/kcadm.config --server $URL --realm master --user admin --password admin >/dev/null
adm() { $KCADM "$@" --config .keycloak/kcadm.config -r garnolor; }
id_of() { adm get clients -q clientId="$1" --fields id --format csv --noquotes | head -1; }
RM=$(id_of realm-management)
RS=clients/$RM/authz/resource-server
policy_id() { adm get $RS/policy -q name="$1" --fields id,name --format csv --noquotes | grep ",$1\$" | cut -d, -f1; }
perm_id() { adm get $RS/permission -q name="$1" --fields id,name --format csv --noquotes | grep ",$1\$" | cut -d, -f1; }
CLIENTS=""
for c in garnolor-admin garnolor-signed-jwt garnolor-secret-jwt; do CLIENTS="$CLIENTS,\"$(id_of $c)\""; done
adm update users-management-permissions -s enabled=true >/dev/null
if [ -z "$(policy_id impersonating-clients)" ]; then
  adm create $RS/policy/client -s name=impersonating-clients -s "clients=[${CLIENTS#,}]" >/dev/null
fi
POLICY=$(policy_id impersonating-clients)
adm update $RS/permission/scope/$(perm_id admin-impersonating.permission.users) -s "policies=[\"$POLICY\"]"
for c in garnolor-admin garnolor-signed-jwt garnolor-secret-jwt; do
  CID=$(id_of $c)
  adm update clients/$CID/management/permissions -s enabled=true >/dev/null
  adm update $RS/permission/scope/$(perm_id token-exchange.permission.client.$CID) -s "policies=[\"$POLICY\"]"
done
echo "Keycloak runs on $URL (realm garnolor, pid $(cat .keycloak/keycloak.pid))"
