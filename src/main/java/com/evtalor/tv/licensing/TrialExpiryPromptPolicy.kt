package com.evtalor.tv.licensing

/** Decides whether to prompt for trial start, show the remaining trial or show an expired gate. */
object TrialExpiryPromptPolicy {
  fun actionFor(state: LicenseState, nowEpochMs: Long): TrialLaunchAction = when {
    // A known trial expiry that has passed always wins over any other state.
    state.isTrial && state.expiresAtEpochMs > 0L && nowEpochMs >= state.expiresAtEpochMs -> TrialLaunchAction.SHOW_EXPIRED
    // A live trial with an activation shows the time left. Without one it falls through to
    // starting the trial.
    state.isTrial && state.expiresAtEpochMs > 0L && state.hasActivation -> TrialLaunchAction.SHOW_REMAINING
    state.isTrial && state.expiresAtEpochMs > 0L -> TrialLaunchAction.START_TRIAL
    // A non-trial state with no activation also starts the trial.
    !state.hasActivation -> TrialLaunchAction.START_TRIAL
    else -> TrialLaunchAction.NONE
  }
}
