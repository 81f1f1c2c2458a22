package fr.tornezo.nutry

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.tornezo.nutry.data.AuthRules
import fr.tornezo.nutry.data.MemberCard
import fr.tornezo.nutry.data.NutryApi
import fr.tornezo.nutry.data.OnboardingDraft
import fr.tornezo.nutry.data.StubWhoopBleClient
import fr.tornezo.nutry.data.TokenStore
import fr.tornezo.nutry.data.UnauthorizedException
import fr.tornezo.nutry.data.WearableChoice
import fr.tornezo.nutry.data.commitIssue
import fr.tornezo.nutry.data.profileIssue
import fr.tornezo.nutry.data.programIssue
import fr.tornezo.nutry.health.HealthConnectReader
import fr.tornezo.nutry.health.HeartSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Shell state machine: verifies the stored session on launch, then routes the
 * user between onboarding and the signed-in screens. Screens read one immutable
 * [AppUiState]. Logout wipes the stored token.
 */
class SessionViewModel(app: Application) : AndroidViewModel(app) {
  /**
   * Persists the token and the appearance choice, so both survive restarts.
   */
  private val store = TokenStore(app)
  private val health = HealthConnectReader(app)
  private val whoop = StubWhoopBleClient()

  /** The session token, mirrored in [TokenStore]. */
  @Volatile private var token: String? = null
  /**
   * The lambda reads token on each call, so a new or cleared token applies without rebuilding the
   * client.
   */
  internal val api: NutryApi = NutryApi { token }

  /**
   * Internal rather than private, so code given this view model can read and update the same state
   * that screens collect through ui.
   */
  internal val _ui = MutableStateFlow(AppUiState())
  val ui: StateFlow<AppUiState> = _ui.asStateFlow()
  /**
   * Exposed so the UI can request exactly the permissions the reader uses.
   */
  val healthPermissions: Set<String> = health.permissions

  init {
    viewModelScope.launch {
      val appearance = store.readAppearance()
      // A redirect consumed while the store was being read keeps its token.
      token = store.readToken().let { stored -> token ?: stored }
      _ui.update { it.copy(appearance = appearance) }
      // With no token there is nothing to check, so the phase goes straight to SignedOut;
      // otherwise verify decides between Ready and Onboarding.
      if (token == null) _ui.update { it.copy(phase = Phase.SignedOut) } else verify()
    }
  }

  /** Email sign-in or account creation, validated locally before the request. */
  fun submitEmail(creating: Boolean, name: String, email: String, password: String, confirm: String) {
    // A local validation issue is shown as the banner error and no request is made.
    AuthRules.issue(creating, name, email, password, confirm)?.let { issue ->
      _ui.update { it.copy(error = issue) }
      return
    }
    viewModelScope.launch {
      _ui.update { it.copy(busy = true, error = null) }
      try {
        // Runs on IO; any exception it throws, including a failed login, becomes the banner error
        // in the catch below.
        val session = withContext(Dispatchers.IO) { openMobileSession(creating, name, email, password, confirm) }
        token = session.token
        store.writeToken(session.token)
        // A new account needing onboarding skips the dashboard check and loads the onboarding
        // draft directly.
        if (session.onboardingRequired) {
          _ui.update { it.copy(phase = Phase.Onboarding, busy = false, error = null) }
          loadOnboarding()
        } else {
          verify()
        }
      } catch (e: Exception) {
        _ui.update { it.copy(busy = false, error = e.message ?: "La connexion a échoué.") }
      }
    }
  }

  /**
   * Auth callback entry: `nutry://auth` carries the session token.
   */
  fun consumeAuthRedirect(uri: Uri?) {
    val target = uri ?: return
    // Only URIs with scheme nutry and host auth are handled; anything else is ignored without
    // touching state.
    if (target.scheme != "nutry" || target.host != "auth") return
    val received = target.getQueryParameter("token") ?: return
    // Only the exact value "1" means onboarding; a missing or other value leads to verify.
    val onboarding = target.getQueryParameter("onboarding") == "1"
    viewModelScope.launch {
      token = received
      store.writeToken(received)
      if (onboarding) {
        _ui.update { it.copy(phase = Phase.Onboarding, busy = false, error = null) }
        loadOnboarding()
      } else {
        verify()
      }
    }
  }

  fun signOut() {
    viewModelScope.launch {
      token = null
      store.writeToken(null)
      // Replaces the whole state, dropping dashboard, draft and social data, and keeps only the
      // appearance.
      _ui.value = AppUiState(phase = Phase.SignedOut, appearance = _ui.value.appearance)
    }
  }

  fun dismissBanner() = _ui.update { it.copy(error = null) }

  fun refreshDashboard() {
    viewModelScope.launch { verify(keepPhase = true) }
  }

  fun refreshCommunity() {
    viewModelScope.launch {
      try {
        // The snapshot is built on IO; an UnauthorizedException signs the user out, while other
        // failures only set the banner.
        val snapshot = withContext(Dispatchers.IO) { RefreshCommunitySnapshot(this@SessionViewModel).run() }
        _ui.update { it.copy(community = snapshot, error = null) }
      } catch (e: UnauthorizedException) {
        signOutWith(e.message)
      } catch (e: Exception) {
        _ui.update { it.copy(error = e.message) }
      }
    }
  }

  fun refreshStats() {
    viewModelScope.launch {
      try {
        val snapshot = withContext(Dispatchers.IO) { RefreshStatsSnapshot(this@SessionViewModel).run() }
        _ui.update { it.copy(stats = snapshot, error = null) }
      } catch (e: UnauthorizedException) {
        signOutWith(e.message)
      } catch (e: Exception) {
        _ui.update { it.copy(error = e.message) }
      }
    }
  }

  fun searchMembers(query: String) {
    viewModelScope.launch { SearchMembers(this@SessionViewModel, query).run() }
  }

  fun follow(member: MemberCard) {
    viewModelScope.launch {
      try {
        withContext(Dispatchers.IO) {
          FollowSocialAction(
            this@SessionViewModel,
            buildJsonObject {
              put("action", "follow")
              put("userId", member.userId)
              // Sends the opposite of the card's current followed flag, so a followed member is
              // unfollowed.
              put("follow", !member.followed)
            }.toString(),
          ).run()
        }
        // After the request succeeds, the flag is flipped locally in both the search results and
        // the community list, so the UI updates before the refresh below returns.
        _ui.update { state ->
          state.copy(
            memberSearch = state.memberSearch.map { if (it.userId == member.userId) it.copy(followed = !it.followed) else it },
            community = state.community?.let { c -> c.copy(members = c.members.map { if (it.userId == member.userId) it.copy(followed = !it.followed) else it }) },
          )
        }
        refreshCommunity()
      } catch (e: Exception) {
        _ui.update { it.copy(error = e.message) }
      }
    }
  }

  fun react(workoutId: String) {
    // Blank ids are ignored before any request.
    if (workoutId.isBlank()) return
    viewModelScope.launch {
      try {
        withContext(Dispatchers.IO) {
          ReactSocialAction(
            this@SessionViewModel,
            buildJsonObject {
              put("action", "react")
              put("workoutId", workoutId)
              put("emoji", "💪")
            }.toString(),
          ).run()
        }
        refreshCommunity()
      } catch (e: Exception) {
        _ui.update { it.copy(error = e.message) }
      }
    }
  }

  fun updateDraft(transform: (OnboardingDraft) -> OnboardingDraft) =
    _ui.update { it.copy(draft = transform(it.draft), error = null) }

  /** Rejects empty files and unsupported image types before uploading. */
  fun uploadAvatar(bytes: ByteArray, mime: String) {
    // Empty data or any MIME type outside these four is rejected locally with a fixed message.
    if (bytes.isEmpty() || mime !in setOf("image/jpeg", "image/jpg", "image/png", "image/webp")) {
      _ui.update { it.copy(error = "Choisissez une image JPEG, PNG ou WebP.") }
      return
    }
    viewModelScope.launch {
      _ui.update { it.copy(busy = true, error = null) }
      try {
        val url = withContext(Dispatchers.IO) { uploadAvatarUrl(bytes, mime) }
        // Only the draft's avatarUrl changes; the draft is saved later with the rest of
        // onboarding.
        _ui.update { it.copy(busy = false, draft = it.draft.copy(avatarUrl = url)) }
      } catch (e: Exception) {
        _ui.update { it.copy(busy = false, error = e.message) }
      }
    }
  }

  /**
   * Never goes below step 1: from step 1, 1 − 1 = 0 is raised back to 1.
   */
  fun onboardingBack() = _ui.update { it.copy(draft = it.draft.copy(step = (it.draft.step - 1).coerceAtLeast(1)), error = null) }

  fun onboardingAdvance() {
    val current = _ui.value.draft
    when (current.step) {
      // With an issue, let sets the error and returns; with none, the let is skipped, the
      // expression is null and run still executes, so the draft moves to step 2.
      1 -> current.profileIssue()?.let { issue -> _ui.update { it.copy(error = issue) }; return }
        .run { _ui.update { it.copy(draft = current.copy(step = 2), error = null) } }
      2 -> _ui.update { it.copy(draft = current.copy(step = 3), error = null) }
      3 -> {
        // Step 3 checks the program fields, then asks for a plan and moves to step 4 only once the
        // plan arrives.
        current.programIssue()?.let { issue -> _ui.update { it.copy(error = issue) }; return }
        viewModelScope.launch {
          _ui.update { it.copy(busy = true, error = null) }
          try {
            val plan = withContext(Dispatchers.IO) { CalculateOnboardingPlan(this@SessionViewModel).run() }
            _ui.update { it.copy(busy = false, draft = it.draft.copy(step = 4, plan = plan)) }
          } catch (e: Exception) {
            _ui.update { it.copy(busy = false, error = e.message) }
          }
        }
      }
      else -> {
        // Step 4 and beyond commit the draft; on success verify should find onboarding completed
        // and switch to Ready.
        _ui.value.draft.commitIssue()?.let { issue -> _ui.update { it.copy(error = issue) }; return }
        viewModelScope.launch {
          _ui.update { it.copy(busy = true, error = null) }
          try {
            withContext(Dispatchers.IO) { CommitOnboardingPlan(this@SessionViewModel).run() }
            verify()
          } catch (e: Exception) {
            _ui.update { it.copy(busy = false, error = e.message) }
          }
        }
      }
    }
  }

  /** Set the theme: saved locally first, then synced remotely when signed in. */
  fun setAppearance(value: String) {
    // Values other than system, light and dark are ignored.
    if (value !in setOf("system", "light", "dark")) return
    viewModelScope.launch {
      // The local write and state change happen first, so the theme applies even when signed out
      // or when the remote update fails.
      store.writeAppearance(value)
      _ui.update { it.copy(appearance = value) }
      if (token != null) {
        try {
          withContext(Dispatchers.IO) { SetAppearanceUpdate(this@SessionViewModel, value).run() }
        } catch (e: Exception) {
          _ui.update { it.copy(error = e.message) }
        }
      }
    }
  }

  fun setWearable(choice: WearableChoice) {
    viewModelScope.launch {
      _ui.update { it.copy(busy = true, error = null) }
      try {
        withContext(Dispatchers.IO) { SetWearableUpdate(this@SessionViewModel, choice).run() }
        // For Whoop, the message comes from the stub client's scan description and is shown with
        // the updated state.
        if (choice == WearableChoice.Whoop) {
          _ui.update { it.copy(busy = false, whoopMessage = whoop.describeScan().message) }
        } else {
          _ui.update { it.copy(busy = false) }
        }
        // keepPhase stops a Ready user from being sent back to onboarding by this refresh.
        verify(keepPhase = true)
      } catch (e: Exception) {
        _ui.update { it.copy(busy = false, error = e.message) }
      }
    }
  }

  fun explainWhoop() {
    val plan = whoop.describeScan()
    _ui.update { it.copy(whoopMessage = plan.message) }
  }

  fun refreshHealth() {
    viewModelScope.launch {
      try {
        val snapshot = health.read()
        _ui.update { it.copy(heart = snapshot) }
      } catch (e: Exception) {
        // On failure, the heart card shows three empty values plus the error text, or a default
        // message.
        _ui.update { it.copy(heart = HeartSnapshot(null, null, null, e.message ?: "Health Connect est indisponible.")) }
      }
    }
  }

  private suspend fun loadOnboarding() {
    // The loaded flag makes this run once per draft; failures also set it, so a failed bootstrap
    // is not retried automatically.
    if (_ui.value.draft.loaded) return
    try {
      val boot = withContext(Dispatchers.IO) { api.onboardingBootstrap() }
      _ui.update { state ->
        val current = state.draft
        state.copy(
          draft = current.copy(
            avatarUrl = boot.avatarUrl ?: current.avatarUrl,
            age = boot.age?.takeIf { it in 18..90 } ?: current.age,
            sex = boot.sex ?: current.sex,
            heightCm = boot.heightCm ?: current.heightCm,
            weightKg = boot.weightKg ?: current.weightKg,
            activityLevel = boot.activityLevel ?: current.activityLevel,
            primaryGoal = boot.primaryGoal ?: current.primaryGoal,
            experienceLevel = boot.experienceLevel ?: current.experienceLevel,
            exercises = boot.exercises,
            loaded = true,
          ),
        )
      }
    } catch (e: UnauthorizedException) {
      signOutWith(e.message)
    } catch (e: Exception) {
      _ui.update { it.copy(error = e.message, draft = it.draft.copy(loaded = true)) }
    }
  }

  private suspend fun verify(keepPhase: Boolean = false) {
    try {
      val dashboard = withContext(Dispatchers.IO) { api.dashboard() }
      // && binds tighter than ||, so Ready needs either a completed flag of 1, or keepPhase
      // together with a phase already Ready; for example flag 0, keepPhase true and phase Ready
      // stays Ready.
      val onboarded = dashboard.onboardingCompleted == 1 || keepPhase && _ui.value.phase == Phase.Ready
      val nextPhase = if (onboarded) Phase.Ready else Phase.Onboarding
      _ui.update { state ->
        state.copy(
          phase = nextPhase,
          error = null,
          busy = false,
          appearance = dashboard.appearance ?: state.appearance,
          dashboard = dashboard,
        )
      }
      if (nextPhase == Phase.Onboarding) loadOnboarding()
    } catch (e: UnauthorizedException) {
      signOutWith(e.message)
    } catch (e: Exception) {
      _ui.update {
        // For other errors: with no token the phase becomes SignedOut; during the Loading phase it
        // becomes Ready; otherwise the current phase is kept and only busy and error change.
        val keep = if (token != null && it.phase != Phase.Loading) it.phase else Phase.Ready
        it.copy(phase = if (token == null) Phase.SignedOut else keep, busy = false, error = e.message)
      }
    }
  }

  /**
   * Clears both the in-memory and stored token, then resets the state like signOut but shows an
   * error banner, using a default expiry message when none is given.
   */
  internal suspend fun signOutWith(message: String?) {
    token = null
    store.writeToken(null)
    _ui.value = AppUiState(
      phase = Phase.SignedOut,
      error = message ?: "Votre session a expiré. Reconnectez-vous.",
      appearance = _ui.value.appearance,
    )
  }
}
