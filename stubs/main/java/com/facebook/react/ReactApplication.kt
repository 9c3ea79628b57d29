// Stand-in for React Native's ReactApplication: the Application that supplies the React host.
package com.facebook.react

interface ReactApplication {
  fun getReactHost(): ReactHost
}
