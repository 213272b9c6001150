package com.melterio.auto.service

/**
 * Delegates entirely to resumeForCar; nothing else runs on car connection.
 */
private suspend fun MusicPlaybackService.connectForCar() {
    resumeForCar()
}
