/*
 * Makes one account API call, with a body of {} and no bearer token by default.
 */
package com.example.hitv.data.accounts

interface AccountTransport { suspend fun request(method:String,path:String,body:String="{}",bearer:String?=null):String }
