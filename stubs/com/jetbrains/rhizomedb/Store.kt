// Stand-in for the host's entity database (not the real one): one in-memory store of entities.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

interface Entity {
  val eid: Int
}

interface LegacyEntity : Entity

@Target(AnnotationTarget.PROPERTY)
annotation class CascadeDeleteBy

object Store {
  /** Bumped by every change, so that waiters can check their condition again. */
  val version = MutableStateFlow(0L)
  private val nextId = AtomicInteger()
  private val entities = ConcurrentSkipListMap<Int, Entity>()
  private val values = ConcurrentHashMap<Pair<Int, Long>, Any>()
  private val attributes = ConcurrentHashMap<KProperty<*>, Int>()
  private val factories = ConcurrentHashMap<KClass<*>, (Int) -> Entity>()

  fun all(): Collection<Entity> = entities.values

  fun attribute(property: KProperty<*>): Int? = attributes[property]

  fun declare(property: KProperty<*>, attribute: Int = attributes[property] ?: nextId.incrementAndGet()): Int {
    attributes[property] = attribute
    return attribute
  }

  fun get(eid: Int, attribute: Long): Any? = values[eid to attribute]

  fun set(eid: Int, attribute: Long, value: Any?) {
    if (value == null) values.remove(eid to attribute) else values[eid to attribute] = value
    changed()
  }

  fun changed() = version.update { it + 1 }

  /** Builds E through its GeneratedRegistrar where the project has one, else as a map-backed proxy. */
  fun <E : Entity> new(entityClass: KClass<E>, init: E.() -> Unit): E {
    val factory = factories.getOrPut(entityClass) { registeredFactory(entityClass) ?: { eid -> proxy(entityClass, eid) } }
    @Suppress("UNCHECKED_CAST")
    val entity = factory(nextId.incrementAndGet()) as E
    entity.init()
    entities[entity.eid] = entity
    changed()
    return entity
  }

  fun delete(entity: Entity) {
    entities.remove(entity.eid)
    values.keys.removeIf { it.first == entity.eid }
    changed()
  }

  private fun registeredFactory(entityClass: KClass<*>): ((Int) -> Entity)? {
    val registrar = try {
      Class.forName(entityClass.java.name + "GeneratedRegistrar").getField("INSTANCE").get(null) as SchemaRegistrar
    } catch (e: ClassNotFoundException) {
      return null
    }
    val factory = with(registrar) { SchemaBuilder().registerSchema() }
    return { eid -> factory.create(eid, true) }
  }

  private fun <E : Entity> proxy(entityClass: KClass<E>, eid: Int): E {
    val properties = ConcurrentHashMap<String, Any>()
    val handler = InvocationHandler { self, method, args ->
      val name = method.name
      when {
        name == "getEid" -> eid
        name == "equals" -> self === args[0]
        name == "hashCode" -> eid
        name == "toString" -> "${entityClass.simpleName}#$eid"
        method.isDefault -> InvocationHandler.invokeDefault(self, method, *(args ?: emptyArray()))
        name.startsWith("get") && args == null -> properties[name.removePrefix("get")]
        name.startsWith("set") && args?.size == 1 -> {
          val key = name.removePrefix("set")
          if (args[0] == null) properties.remove(key) else properties[key] = args[0]
          changed()
        }
        else -> throw UnsupportedOperationException("$name of ${entityClass.simpleName} is not in the host stand-in")
      }
    }
    return entityClass.java.cast(Proxy.newProxyInstance(entityClass.java.classLoader, arrayOf(entityClass.java), handler))
  }
}

inline fun <reified E : Entity, V> lookup(property: KProperty1<E, V>, value: V): List<E> =
  Store.all().filterIsInstance<E>().filter { property.get(it) == value }

inline fun <reified E : Entity, V> lookupOne(property: KProperty1<E, V>, value: V): E? = lookup(property, value).firstOrNull()

inline fun <reified E : Entity, V> entities(property: KProperty1<E, V>, value: V): List<E> = lookup(property, value)

inline fun <reified E : Entity, V> entity(property: KProperty1<E, V>, value: V): E? = lookupOne(property, value)

fun <E : Entity> singletonOrNull(entityClass: KClass<E>): E? =
  Store.all().firstOrNull { entityClass.java.isInstance(it) }?.let(entityClass.java::cast)
