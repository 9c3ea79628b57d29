// Stand-in for React Native's ReactModuleInfo (the 6- and 7-argument forms).
package com.facebook.react.module.model

class ReactModuleInfo(
  val name: String,
  val className: String,
  val canOverrideExistingModule: Boolean,
  val needsEagerInit: Boolean,
  val hasConstants: Boolean,
  val isCxxModule: Boolean,
  val isTurboModule: Boolean,
) {
  constructor(
    name: String,
    className: String,
    canOverrideExistingModule: Boolean,
    needsEagerInit: Boolean,
    isCxxModule: Boolean,
    isTurboModule: Boolean,
  ) : this(name, className, canOverrideExistingModule, needsEagerInit, false, isCxxModule, isTurboModule)
}
