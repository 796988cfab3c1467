/* Stand-in for OkGo's cache modes (see com.lzy.okgo.OkGo): recorded only. */
package com.lzy.okgo.cache

enum class CacheMode { FIRST_CACHE_THEN_REQUEST }
