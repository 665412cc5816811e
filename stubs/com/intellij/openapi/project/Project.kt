// Stand-in for the host platform: the project that a debug context carries (its folder).
package com.intellij.openapi.project

class Project(val basePath: String)
