package unnamed

data object IzHaResultMapper : suspend (DataRepository?) -> Result<DisclosuresResult>? {
    override suspend fun invoke(repository: DataRepository?): Result<DisclosuresResult>? = when (repository) {
        // Without a repository the result stays null instead of failing.
        null -> null
        else -> DisclosuresResultFactory.create(repository)
    }
}
