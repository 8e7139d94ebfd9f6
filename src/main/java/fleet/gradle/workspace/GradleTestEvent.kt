package fleet.gradle.workspace

/**
 * Being sealed, its subclasses must live in this package and module.
 */
sealed class GradleTestEvent {
}
