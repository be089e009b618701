package com.quameza.tutaxi

/**
 * How the app was installed. wireValue is the string the app_update channel sends to Dart.
 */
enum class DistributionChannel(val wireValue: String) {
  PLAY("play"),
  WEB("web"),
  UNKNOWN("unknown"),
}
