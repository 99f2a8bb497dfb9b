package app.session

/** The id analytics knows a signed-in user by: the profile's UUID, as observeUserInfo identifies it. */
fun analyticsIdOf(profile: UserProfile): String = profile.id.toString()
