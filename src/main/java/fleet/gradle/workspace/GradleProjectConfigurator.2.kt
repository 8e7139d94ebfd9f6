package fleet.gradle.workspace

import com.jetbrains.rhizomedb.lookupOne
import com.jetbrains.rhizomedb.singletonOrNull
import fleet.gradle.common.GRADLE_CONFIGURATOR_ID
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.smartMode.common.PromptOpeningProjectEntity

/**
 * Both lookups make this idempotent: repeated calls keep one prompt entity for the Gradle
 * configurator and one configurator.
 */
fun ContributionScope.createSingleton() {
    lookupOne(PromptOpeningProjectEntity::configuratorId, GRADLE_CONFIGURATOR_ID) ?: newShared(PromptOpeningProjectEntity::class) {
        configuratorId = GRADLE_CONFIGURATOR_ID
    }
    singletonOrNull(GradleProjectConfigurator::class) ?: new(GradleProjectConfigurator::class)
}
