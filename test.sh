#!/usr/bin/env bash
# Builds InerTrak and runs its tests inside a network namespace of their own ("inertrak"), with
# only loopback up, so that multicast, mDNS and the addresses that the code names (pointed at
# 127.0.0.1 by the namespace's hosts file) never leave this machine. Needs root, Xvfb and Maven.
set -euo pipefail
cd "$(dirname "$0")"

# Fetch every dependency and plugin first: the namespace has no network.
mvn -B -q clean verify -Dtest=NoSuchTest -Dit.test=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false \
    -Dfailsafe.failIfNoSpecifiedTests=false

NS=inertrak
ip netns del $NS 2>/dev/null || true
ip netns add $NS
trap 'ip netns del $NS 2>/dev/null || true' EXIT
ip netns exec $NS ip link set lo up
ip netns exec $NS ip link set lo multicast on
ip netns exec $NS ip route add 224.0.0.0/4 dev lo
mkdir -p /etc/netns/$NS
printf "127.0.0.1 localhost %s %s %s %s\n" "$(hostname)" krm.lorrofen.com order.lorrofen.com www.vendor.example \
    > /etc/netns/$NS/hosts

ip netns exec $NS bash -c '
  Xvfb :97 -screen 0 1280x900x24 -nolisten tcp >/dev/null 2>&1 & XVFB=$!
  trap "kill $XVFB" EXIT
  sleep 1
  DISPLAY=:97 mvn -B -o verify "$@"' bash "$@"
