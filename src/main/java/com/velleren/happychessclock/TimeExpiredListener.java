/*
 * Callback that PlayerData.decrementSeconds calls when a player's clock reaches 0:00:00.
 */
package com.velleren.happychessclock;

interface TimeExpiredListener {
    void playerTimeExpired(PlayerData playerData);
}
