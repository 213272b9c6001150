/*
 * Hands the car connection off to resumeForCar and suspends until it returns.
 */
package com.melterio.auto.service

internal suspend fun MusicPlaybackService.connectForCar() {
    resumeForCar()
}
