// Stand-in for the host's kernel (not the real one): changes to the store and waiting on them.
package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Store
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

open class ChangeScope {
  fun <E : Entity> new(entityClass: KClass<E>, init: E.() -> Unit = {}): E = Store.new(entityClass, init)
  fun delete(entity: Entity) = Store.delete(entity)
}

fun <E : Entity> ChangeScope.newShared(entityClass: KClass<E>, init: E.() -> Unit): E = new(entityClass, init)

/** One change at a time: what a change reads stays true until it ends. */
suspend fun <T> change(body: ChangeScope.() -> T): T = synchronized(Store) { ChangeScope().body() }

suspend fun waitFor(condition: () -> Boolean) {
  Store.version.first { condition() }
}

suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }

/** Runs body for each entity of E, those there now and those added later. */
suspend inline fun <reified E : Entity> launchOnEachEntity(noinline body: suspend CoroutineScope.(E) -> Unit): Unit = coroutineScope {
  val seen = HashSet<Int>()
  Store.version.collect {
    for (entity in Store.all().filterIsInstance<E>()) {
      if (seen.add(entity.eid)) launch { body(entity) }
    }
  }
}
